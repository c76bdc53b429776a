/*
 * Keeps one process-wide current database session. createSession opens a JDBC connection through
 * DriverManager, optionally wraps it for logging, sets autocommit, logs driver and database
 * details and replaces the current session; closeCurrent closes it and clears it. The static
 * helpers reach the connection through current, and each getConnection call also reports activity
 * to the ConnectionRefresher. The static run mode, shared by all sessions, decides whether
 * prepared SQL is logged.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.sql.ConnectionRefresher;
import eelk.koguja.lib.sql.LoggedConnection;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * andmebaasisessioon; jooksvat ühendust saab küsida singletonina - Session.connection ()
 */
public class Session {
	private static final Logger logger = LogManager.getLogger (Session.class);
	private static Session current;
	/**
	 * Shared by all sessions and overwritten by every prepareStatement and prepareCall.
	 */
	private static Statement lastStatement;
	private Connection connection;
	private String username;
	private DomCongregation congregation;
	private final ConnectionRefresher connectionRefresher;
	private SearchMode mode;
	private List<DomCongregation> congs;
	/**
	 * Changed by setRunMode, or by a run.mode of prod passed to createSession; closing a session
	 * does not reset it.
	 */
	private static RunMode runMode = RunMode.DEBUG;
	private Session () {
		this.connectionRefresher = new ConnectionRefresher ();
	}
	public static DomCongregation congregation () {
		Session c = Session.current ();
		if (c == null) return null;
		return c.getCongregation ();
	}

	public static Session createSession (DomConnection conn, Properties prop) throws SQLException {
		String url = conn.toString ();
		logger.info ("Trying to open connection to [" + url + "]");
		// The URL comes from conn.toString, and prop carries the password plus any other driver
		// properties.
		Connection con = DriverManager.getConnection (url, prop);
		logger.info ("Connection succeeded");
		// current is replaced here, before the remaining setup, so if a later step throws, the new
		// session is already current.
		current = new Session ();
		current.username = conn.getDatabaseUser ();
		// Boolean.valueOf gives true only for "true" in any letter case; an unset db.log gives
		// false.
		boolean logActivity = Boolean.valueOf (System.getProperty ("db.log"));
		if (logActivity) current.connection = new LoggedConnection (con);
		else current.connection = con;
		// set autocommit on / off
		String autoCommit = System.getProperty ("import.autocommit");
		// Autocommit is on only when import.autocommit is exactly "true"; an unset value or any
		// other text, even "TRUE", leaves it off.
		current.connection.setAutoCommit ((autoCommit != null) && autoCommit.equals ("true"));
		// log metadata
		DatabaseMetaData dm = current.connection.getMetaData ();
		logger.info ("Driver name: " + dm.getDriverName ());
		logger.info ("Driver version: " + dm.getDriverVersion ());
		logger.info ("Product name: " + dm.getDatabaseProductName ());
		logger.info ("Product version: " + dm.getDatabaseProductVersion ());
		Statement s = current.connection.createStatement ();
		// SHOW client_encoding is a PostgreSQL command, so this step expects a PostgreSQL server.
		ResultSet rs = s.executeQuery ("SHOW client_encoding");
		if (rs.next ()) logger.debug ("Client encoding is " + rs.getObject (1));
		rs.close (); s.close ();
		current.setMode (SearchMode.PERSON);
		String runmode = prop.getProperty ("run.mode");
		// Only "prod" changes the run mode here; any other value, or none, keeps the current
		// static run mode.
		if (runmode != null && runmode.equals ("prod")) {
			runMode = RunMode.PROD;
		}
		return current;
	}
	public static Session createSession (DomConnection conn, String username, String password) throws SQLException {
		Properties p = new Properties ();
		// An empty or null username keeps the user already set on conn.
		if (username != null && !"".equals (username)) {
			conn.setDatabaseUser (username);
		}
        // password must not be null, because Properties rejects null values.
        p.put ("password", password);
		return createSession (conn, p);
	}
	public static Session createSession (DomConnection conn, 
		String username, String password, 
		String host, String port, String db, String ssl) throws SQLException {
		// Each non-empty argument overrides the matching setting of conn before connecting; a null
		// or empty argument keeps conn's value.
		Properties p = new Properties ();
		if (username != null && !"".equals (username)) {
			conn.setDatabaseUser (username);
		}
        p.put ("password", password);
		if (host != null && !"".equals (host)) {
			conn.setHost (host);
		}
		if (port != null && !"".equals (port)) {
			conn.setPort (port);
		}
		if (db != null && !"".equals (db)) {
			conn.setDatabaseName (db);
		}
		if (ssl != null && !"".equals (ssl)) {
			// "no" and "false" turn SSL off; any other non-empty value, for example "0" or "yes",
			// turns it on.
			if ("no".equals (ssl) 
				|| "false".equals (ssl) ) conn.setHasSsl (false);
			else conn.setHasSsl (true);
		}
		return createSession (conn, p);
	}
	public static void closeCurrent () throws SQLException {
		Session s = current ();
		if (s == null) return;
		s.close ();
		current = null;
	}
	public static Session current () {
		return current;
	}
	public static Connection connection () {
		Session s = current ();
		if (s == null) return null;
		return s.getConnection ();
	}
	/**
	 * Does nothing without a connection; a failed rollback goes to the exception handler instead
	 * of being thrown.
	 */
	public static void rollback () {
		Connection c = Session.connection ();
		if (c == null) return;
		try { c.rollback (); }
		catch (SQLException e) {
			iExceptionHandler.handleException (e, logger, null, Resources.getErrString ("Rollback"));
		}
	}
	public static PreparedStatement prepareStatement (String sql) throws SQLException {
		// SQL is logged only in TEST (1) or DEBUG (2), because PROD is 0.
		if (runMode.mode > RunMode.PROD.mode) 
			logger.debug ("prepareStatement: " + sql);
		lastStatement = Session.connection ().prepareStatement (sql);
		return (PreparedStatement) lastStatement;
	}
	public static CallableStatement prepareCall (String sql) throws SQLException {
		if (runMode.mode > RunMode.PROD.mode) 
			logger.debug ("prepareCall: " + sql);
		lastStatement = Session.connection ().prepareCall (sql);
		return (CallableStatement) lastStatement;
	}
	public static Statement getLastStatement () {
		return lastStatement;
	}
	/**
	 * A null driver name becomes an empty one, so Class.forName fails with ClassNotFoundException;
	 * the failure is reported through the handler and the method returns false.
	 */
	public static boolean loadDriver (DomConnection conn) {
		String driver = conn.getDriver ();
		if (driver == null) driver = "";
		try {
			logger.info ("Register db driver: " + driver);
			Class.forName (driver);
			return true;
		} catch (ClassNotFoundException e) {
			iExceptionHandler.handleException (e, logger, null, Resources.getErrString ("JDBC.Load"), driver);
			return false;
		}
	}
	public Connection getConnection () {
		// Every call, including the one inside close, tells the refresher that a query was
		// executed.
		this.connectionRefresher.queryExecuted ();
		return this.connection;
	}
	public void close () throws SQLException {
		Connection c = this.getConnection ();
		if (c == null) return;
		// The refresher is stopped before the connection is closed.
		this.connectionRefresher.terminate ();
		logger.info ("Closing database session");
		c.close ();
	}
	public String getUsername () {
		return this.username;
	}
	public DomCongregation getCongregation () {
		return this.congregation;
	}
	public void setCongregation (DomCongregation congregation) {
		this.congregation = congregation;
	}
	public SearchMode getMode () {
		return this.mode;
	}
	public static void setRunMode (String mode) {
		// Unknown names leave the run mode unchanged; "dev" selects DEBUG.
		switch (mode) {
			case "prod": 
				runMode = RunMode.PROD;
				break;
			case "test": 
				runMode = RunMode.TEST;
				break;
			case "dev": 
				runMode = RunMode.DEBUG;
				break;
			default: //do nothing;
		}
	}
	public static RunMode getRunMode() {
		return runMode;
	}
	public void setMode (SearchMode mode) {
		// Modes are compared by their numeric code, so setting the mode already in use changes
		// nothing.
		if (this.getMode () != null 
			&& this.getMode ().getMode () == mode.getMode ()) return;
		this.mode = mode;
	}
	public List<DomCongregation> getCongs () {
		return this.congs;
	}
	public void setCongs (List<DomCongregation> congs) {
		this.congs = congs;
	}
	public static enum SearchMode {
		BAPTISM (0, "baptism"),
		CONFIRMATION (1, "confirmation"),
		DONATION (2, "donation"),
		FUNERAL (3, "funeral"),
		PERSON (4, "person"), 
		WEDDING (5, "wedding");
		private final int mode;
		private final String name;
		private SearchMode (int mode, String name) {
			this.mode = mode;
			this.name = name;
		}
		public int getMode () {
			return this.mode;
		}
		public String getName () {	
			return this.name;
		}
	}
	/**
	 * A higher number means more logging; prepareStatement and prepareCall log SQL only above
	 * PROD.
	 */
	public static enum RunMode {
		PROD (0),
		TEST (1),
		DEBUG (2);
		int mode;
		private RunMode (int mode) {
			this.mode = mode;
		}
		public int getMode () {
			return this.mode;
		}
	}
}
