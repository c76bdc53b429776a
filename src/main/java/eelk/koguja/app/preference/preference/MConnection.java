/*
 * Moves database connection settings between a DomConnection and two sources: JVM system
 * properties and the preference store from Preferences. Both sides use the same five keys:
 * db.driver, db.host, db.port, db.name and db.ssl. init and load overwrite a field only when the
 * source holds a non-empty value, so if load runs before init, system properties win over stored
 * preferences. save writes the connection back into the store, and Preferences.save then writes
 * the store to its file.
 */
package eelk.koguja.app.preference.preference;

import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.preference.IConnection;
import eelk.koguja.lib.preference.IPreferenceStore;

import java.util.Properties;

public class MConnection implements IConnection {
   private static MConnection instance;
   /**
    * Fetched once when the class is initialized, which also opens, or first creates, the
    * preferences file through Preferences.getStore.
    */
   private static final IPreferenceStore store = Preferences.getStore();

   private MConnection() {
   }

   /**
    * Creates the single instance on the first call and returns that same object on every later
    * call.
    */
   public static IConnection instance() {
      if(instance == null)
         instance = new MConnection();
      return instance;
   }
   
	/**
	 * Initialize from system properties. If a system property is set, override
	 * whatever was already in connection.
	 */
   
   @Override
   public void init(DomConnection connection) {
      Properties props = System.getProperties();
		if (props.getProperty("db.driver") != null && 
				! props.getProperty("db.driver").isEmpty())
			connection.setDriver(props.getProperty("db.driver"));

		if (props.getProperty("db.host") != null 
				&& !props.getProperty("db.host").isEmpty())
			connection.setHost(props.getProperty("db.host"));

		if (props.getProperty("db.port") != null 
				&& !props.getProperty("db.port").isEmpty())
			connection.setPort(props.getProperty("db.port"));

		if (props.getProperty("db.name") != null 
				&& !props.getProperty("db.name").isEmpty())
			connection.setDatabaseName(props.getProperty("db.name"));

		// SSL is on when the value contains the substring true, so true enables it and a non-empty
		// value such as yes turns it off.
		if (props.getProperty("db.ssl") != null 
				&& !props.getProperty("db.ssl").isEmpty())
			connection.setHasSsl(props.getProperty("db.ssl").contains("true"));
   }

   @Override
	public void load(DomConnection connection) {
		// A key that exists but holds an empty string is skipped, which leaves the connection's
		// current value in place.
		if (store.contains("db.driver") && store.getString("db.driver").length() > 0)
			connection.setDriver(store.getString("db.driver"));

		if (store.contains("db.host") && store.getString("db.host").length() > 0)
			connection.setHost(store.getString("db.host"));

		if (store.contains("db.port") && store.getString("db.port").length() > 0)
			connection.setPort(store.getString("db.port"));

		if (store.contains("db.name") && store.getString("db.name").length() > 0)
			connection.setDatabaseName(store.getString("db.name"));

		if (store.contains("db.ssl") && store.getString("db.ssl").length() > 0)
			connection.setHasSsl(store.getString("db.ssl").contains("true"));
	}

   @Override
	public void save(DomConnection connection) {
		// Empty fields are not written, so clearing a field keeps the old stored value; each
		// getter must return a non-null string or isEmpty throws.
		if (! connection.getDriver().isEmpty())
			store.setValue("db.driver", connection.getDriver());

		if (! connection.getHost().isEmpty())
			store.setValue("db.host", connection.getHost());

		if (! connection.getPort().isEmpty())
			store.setValue( "db.port", connection.getPort());

		if (! connection.getDatabaseName().isEmpty())
			store.setValue("db.name", connection.getDatabaseName());

		// SSL is always written, as the literal true or false, which load reads back through its
		// contains check.
		store.setValue("db.ssl", connection.getHasSsl() ? "true" : "false");
	}
}
