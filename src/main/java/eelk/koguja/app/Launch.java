/*
 * Starts the desktop application: it settles startup system properties, configures logging, stops
 * on a JVM whose os.arch lacks "64", installs a default SSL context from key and trust stores, and
 * scans manifests for a run mode. Property values come from command-line system properties first,
 * then the preference store, then built-in defaults, and those values feed the SSL setup. The
 * context class loader is replaced twice, first by a loader rooted at the working directory and
 * then by a dynamic loader over the earlier one, before the main dialog opens on the calling
 * thread. When the dialog returns, preferences are saved, the display is disposed and the process
 * exits.
 */
package eelk.koguja.app;

import eelk.koguja.app.dlg.DlgMain;
import eelk.koguja.app.preference.preference.MConnection;
import eelk.koguja.app.preference.preference.Preferences;
import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.preference.IPreferenceStore;
import eelk.koguja.lib.util.Resources;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.swtjar.DynamicClassLoader;

/**
 * Launch.java
 * Main Application class
 */
public final class Launch {
	
	/**
	 * Assigned in configureLogger, so it stays null until the first step of main has run.
	 */
	public static Logger logger;

	/**
	 * Builds an SSLContext from the named stores and makes it the JVM default; any failure is
	 * printed and leaves the previous default in place. Store names are expected to begin with a
	 * slash, because the fallback lookup drops the first character.
	 */
	private static void setSSLFactories(String keyStoreName, String keyStorePassword,
			String trustStoreName) {
		try {

			Class<Launch> clazz = Launch.class;

			// new File("") resolves to the working directory, so resources can also be read from
			// files under it. This loader stays the thread's context loader after the method
			// returns, and getMyClassLoader depends on that.
			final URL[] path = new URL[] { new File("").toURI().toURL() };
			URLClassLoader urlClassLoader = new URLClassLoader(path, Thread.currentThread().getContextClassLoader());

			// set the URL classloader to be used for this thread
			Thread.currentThread().setContextClassLoader(urlClassLoader);
			
			// First initialize the key and trust material.
			KeyStore ksKeys = KeyStore.getInstance(KeyStore.getDefaultType());
			char[] kspass = keyStorePassword.toCharArray();
			InputStream stream = clazz.getResourceAsStream(keyStoreName);
			// Fallback for stores outside the classpath root: "/cert/ca.jks" becomes "cert/ca.jks"
			// and is found relative to the working directory by the loader set above.
			if (stream == null)  {
				stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName.substring(1));
			}
			// When both lookups fail the stream is null, and KeyStore.load then creates an empty
			// store instead of throwing.
			ksKeys.load(stream, kspass);
			if (stream != null) stream.close();
			// KeyManager's decide which key material to use.
			KeyManagerFactory kmf = 
				KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksKeys, kspass);
			KeyManager[] km = kmf.getKeyManagers();

			//TrustManager

			KeyStore tstore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The trust store is opened with the same password as the key store; no separate
			// password is passed in.
			char[] eestore = keyStorePassword.toCharArray();
			InputStream tstream = clazz.getResourceAsStream(trustStoreName);
			if (tstream == null) {
				tstream = Thread.currentThread().getContextClassLoader().getResourceAsStream(trustStoreName.substring(1));
			}
			tstore.load(tstream, eestore);
			if (tstream != null) tstream.close();

			TrustManagerFactory tf = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tf.init(tstore);
			TrustManager[] tm = tf.getTrustManagers();

			// Now we can instantiate our SSLContext, and initialize it with our key
			// and trust managers and the default source of random bits. 
			SSLContext sslc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
			// A null SecureRandom selects the default source of random bits.
			sslc.init(km, tm, null);
			SSLContext.setDefault(sslc);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a system property only when it is absent, so a -D value wins over the preference store,
	 * and a non-empty stored preference wins over the default. Example: for user.language with no
	 * -D value and no stored value, "et" is used.
	 */
	private static void initProp(String key, String val) {
		Properties prop = System.getProperties();
		if (prop.getProperty(key) == null) {
			IPreferenceStore pst = Preferences.getStore();
			if (pst.contains(key) && pst.getString(key).length() > 0) {
				prop.put(key, pst.getString(key));
			} else {
				prop.put(key, val);
			}
			System.setProperties(prop);
		}
	}
	
	/**
	 * Returns architecture type.
	 * x86_64 for 64 bit JVMs, x86 otherwise
	 * @return architecture name
	 */
	private static String getArch() {
		// Any architecture string containing "64", such as "amd64", maps to "x86_64"; anything
		// else, such as "x86", maps to "x86".
		String jvmArch = System.getProperty("os.arch").toLowerCase();
		return jvmArch.contains("64") ? "x86_64" : "x86"; 
	}
	
	/**
	 * Application main entry.
	 * @param args command line arguments
	 */
	public static void main(final String[] args) {
		// Must come first: the logger field is null until this runs, and it sets the log4j
		// configuration property before LogManager is first used.
		configureLogger();
		
  	    initProp("key.store", "/cert/ca.jks");

  	  	initProp("key.store", "/cert/ca.jks");
  	    initProp("trust.store", "/cert/ca.jks");
  	    
  	    initProp("store.pass", "STORE_PASSWORD");
  	    initProp("user.language", "et");
  	    initProp("user.country", "EE");
  	    // Read after all initProp calls so the lookups below see the settled values.
  	    Properties prop = System.getProperties(); 
		logger.info("Application started");

		Locale loc = Locale.getDefault();
    	String lang = loc.getDisplayLanguage(); 
    	String cnt = loc.getDisplayCountry();
    	
    	String os_name = prop.getProperty("os.name");
    	String os_arch = getArch();
    	String os_version = prop.getProperty("os.version");
    	
    	String java_vendor = prop.getProperty("java.vendor");
    	String java_version = prop.getProperty("java.version");
   	
    	// Only a 64-bit result continues; otherwise a Swing dialog is shown, before any SWT
    	// display exists, and the process exits with status 1.
    	if (!os_arch.equals("x86_64")) {
    		JOptionPane.showMessageDialog(null,
    		"Java 32bit arhitektuur("+os_arch+") ei ei ole enam toetatud, palun kasutage 64bit Javat.", "Viga", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
    	}    	
    	
		logger.info("OS: " + os_name + " " + os_arch + " " + os_version); //$NON-NLS-1$ //$NON-NLS-2$
		logger.info("Java: " + java_vendor + " " + java_version + " " + prop.getProperty("java.home")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		logger.info("User: " + prop.getProperty("user.name") + " " + prop.getProperty("user.home"));
		logger.info("App Started from: " + prop.getProperty("user.dir"));
		logger.info("User Locale: " + prop.getProperty("user.language") + "_" + prop.getProperty("user.country"));		
		logger.info("System Locale: " + lang + "_" + cnt + " " + prop.getProperty("file.encoding"));
		
    	// Runs before getMyClassLoader, which takes the parent of the context loader this call
    	// installs.
    	setSSLFactories(prop.getProperty("key.store"), prop.getProperty("store.pass"), prop.getProperty("trust.store")); //$NON-NLS-1$ //$NON-NLS-2$
    	final ClassLoader cl = getMyClassLoader();
    	try {
    		// Every manifest visible through the new loader is logged; when several carry RunMode,
    		// the last one read sets the session mode. An exception stops the scan but not
    		// startup.
    		Enumeration<URL> it = cl.getResources("META-INF/MANIFEST.MF");
    		while (it.hasMoreElements()) {
    			URL u = (URL)it.nextElement();
    			logger.info("Module: " + u.toString());
    			Manifest m = new Manifest(u.openStream());
    			if (m != null) {
    				Attributes attributes = m.getMainAttributes();
    				if (attributes != null) {
    			 		String version = attributes.getValue("Implementation-Version");
    			 		
    			  		logger.info("Implementation Version: " + version);
    			  		String modeStr = attributes.getValue("RunMode");
    			  		if (modeStr != null) {
    			  			Session.setRunMode(modeStr);
    			  		}
    				}
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// If connection, resource or driver loading fails, main returns without opening any
    	// window.
    	if (onStartUp(args)) {
    		Runnable r = new Runnable() {
				@Override
				public void run() {
					// Class loading done by the UI from here on goes through the dynamic loader.
					Thread.currentThread().setContextClassLoader(cl); 
					try {
 						// Only run modes whose numeric mode is above the production one log this
 						// line.
 						if (Session.getRunMode().getMode() > Session.RunMode.PROD.getMode()) {
							logger.debug("Run koguja main thread");
						}
						Display.setAppName("Koguja");
						DlgMain.instance().open();
						
						// Reached once the main dialog's open call returns; shutdown saves
						// preferences before exit status 0.
						shutDown();
						System.exit(0);
				  	} catch (Throwable t) {
						// Wraps any Throwable, checked or not, so it can leave run, which declares
						// no checked exceptions.
						throw new RuntimeException(t);
					}
					
				}
    			
    		};
    		 // Called directly, so the UI runs on the main thread rather than on a new one.
    		 r.run();
    	}
	}

	/**
	 * 
	 * @return - our classloader 
	 */
	@SuppressWarnings("unused")
	private static ClassLoader getMyClassLoader() {
		// The current context loader is the working-directory loader installed in setSSLFactories,
		// so its parent is the loader that was active before; the DynamicClassLoader is built over
		// that parent.
		ClassLoader cl1 = Thread.currentThread().getContextClassLoader();
		ClassLoader cl2 = cl1.getParent();
		ClassLoader cl = null;
		// "1.8" parses to 1.8 and takes the URL-array constructor; "11" or "17" parse above it and
		// take the parent-only constructor.
		double d = Double.parseDouble(System.getProperty("java.specification.version"));
		if (d > 1.8) {
			cl = new DynamicClassLoader(cl2);
		} else {
			cl = new DynamicClassLoader(new URL[0], cl2);
		}
		return cl;	
		
	}
	
	private static void configureLogger() {
  	    // Same precedence as the other properties: a -D value or a stored preference replaces this
  	    // classpath location.
  	    initProp("log4j.configurationFile", "eelk/koguja/conf/log4j2.xml");
		logger = LogManager.getLogger(Launch.class);
		
	}
	
	public static void shutDown() {
		logger.debug("Application shutdown requested");
		if (onShutDown()) {
			logger.info("Application shuts down");
			try {
				// Display.getCurrent returns null off the UI thread; the resulting exception falls
				// into the ignored catch like any other.
				Display.getCurrent().dispose();
			} catch (Exception t) {
				// ignored, display may already be gone
			}
		} else {
			logger.debug("Application shutdown refused");
		}
	}
	
	protected static boolean onStartUp(final String[] args)
	{
		// Connection settings are loaded into a fresh DomConnection and initialised before the
		// driver is loaded against it.
		DomConnection conn = new DomConnection();
		MConnection.instance().load(conn);
		MConnection.instance().init(conn);
		if (!Resources.loadResources()) return false;
		if (!Session.loadDriver(conn)) return false;
		return true;
	}
	
	/**
	 * Called when application is exiting 
	 * @return true if shutdown may proceed
	 */
	protected static boolean onShutDown()
	{
		// Search preferences are stored first so that Preferences.save writes them too.
		DlgMain.instance().getVMain().getSearchComposite().storeSearchPrefs();
		Preferences.save();
		// Always true, so shutDown never takes its refusal branch.
		return true;
	}
}
