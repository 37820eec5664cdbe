package com.cyderix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.util.StringPropertyReplacer;

/**
 * Utility Class for retrieving properties and various System Paths.
 * The server base directory is taken from the AA_AS_HOME system property,
 * or from jboss.server.home.dir if that is not set. <br>
 * File separator is converted to the Windows Format "\" so that paths will appear in a
 * Windows format.
 * <p>
 * Provides a cleaner, safer way to access system paths and properties versus using System.getProperty()
 *
 * To print out a List of all Properties in the system set dump.properties=true in one of the loaded
 * property files.
 */
public class AVProperties {

	private static final Log logger = LogFactory.getLog(AVProperties.class);
	/**
	 * This contains the list of system and custom properties loaded from the server config directory
	 */
	private static Properties props = new Properties();

	/**
	 * This is the Server Base Directory path that all other paths derive from.
	 * It is taken from the AA_AS_HOME or jboss.server.home.dir system property.
	 */
	protected static String serverBaseDir = null;
	/**
	 * This is the Server Configuration Directory Path
	 * which points to  this.serverBaseDir/conf/av
	 */
	protected static String serverConfigDir = null;
	/**
	 * This is the Server Log Directory Path
	 * which points to  this.serverBaseDir/log
	 */
	protected static String serverLogDir = null;

	private static boolean bRunningStandalone = false;

	/**
	 * Main server configuration file in the Config Directory.
	 */
	protected static final String ServerConfigFile = "ServerConfig.properties";

	/**
	 * System property holding the server home directory
	 */
	private static final String m_sHomeProperty="AA_AS_HOME";

	/**
	 * This  is a relative Path to the Server Base Directory
	 */
	private static final String m_sConfPath="/conf/av";

	/**
	 * This  is a relative Path to the Server Base Directory
	 */
	private static final String m_sLogPath="/log";

	/**
	 * Flag to check the program is without app server
	 */
	private static boolean isWithoutAppServer = false;

	/**
	 * static initializer to load system level properties and trust store properties
	 */
	static {
		initServerDirs();
		loadProperties();
	}

	/**
	 * Return the Cyderix Server Home
	 * @return
	 */
	public static String getAAHome() {
		return serverBaseDir;
	}

	/**
	 * Return the AA_AS_HOME/log directory.
	 * @return
	 */
	public static String getServerLogDir(){
		return serverLogDir;
	}

	/**
	 * Retrieve a property value with embedded properties replaced.
	 * @param name property key
	 * @return Value
	 */
	public static String getProperty(String name) {
		return replaceProperties(props.getProperty(name));
	}

	/**
	 * Define a property value in the property store.
	 * @param name property key
	 * @param value property value
	 *
	 * @return the previous value of the property, or null if it had none
	 */
	public static String setProperty(String name, String value) {
		return (String) props.setProperty(name, value);
	}

	/**
	 * Retrieve a String property value
	 * @param name property key
	 * @param defaultValue default property value to return if none exists.
	 *
	 * @return The string value of the property
	 */
	public static String getProperty(String name, String defaultValue) {
		return replaceProperties(props.getProperty(name, defaultValue));
	}

	/**
	 * Get a Long Value out of the System Properties
	 * @param name property key
	 * @param defaultValue default value to return if exception occurs.
	 * @return long value
	 */
	public static long getLongProperty(String name, long defaultValue) {
		long value = defaultValue;
		String sValue = getProperty(name);
		try {
			// A missing key returns the default without a warning; only text that fails to parse
			// is logged.
			if (sValue != null)
				value = Long.parseLong(sValue);
		} catch (Exception exception) {
			StringBuffer sb = new StringBuffer();
			sb.append("Warning: Error parsing long property ");
			sb.append(name).append("=").append(sValue);
			sb.append(". using default of ").append(defaultValue).append(".");
			logger.warn(sb.toString());
		}

		return value;
	}

	/**
	 * Get a Double Value out of the System Properties
	 * @param name property key
	 * @param defaultValue default value to return if exception occurs.
	 * @return
	 */
	public static double getDoubleProperty(String name, double defaultValue) {
		double value = defaultValue;
		String sValue = getProperty(name);

		try {
			// Same rule as getLongProperty: absent means default, unparsable means default plus a
			// warning.
			if (sValue != null)

				value = Double.parseDouble(sValue);
		} catch (Exception exception) {
			StringBuffer sb = new StringBuffer();
			sb.append("Warning: Error parsing double property ");
			sb.append(name).append("=").append(sValue);
			sb.append(". using default of ").append(defaultValue).append(".");
			logger.warn(sb.toString());
		}
		return value;
	}

	/**
	 * Returns a Boolean Value out of the System Properties
	 * @param name property key
	 * @param defaultValue default value
	 * @return
	 */
	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		boolean value = defaultValue;
		String sValue = getProperty(name);

		// Check TRUE values
		if(	"true".equalsIgnoreCase(sValue) ||
			"yes".equalsIgnoreCase(sValue) ) {
			value = true;
		}
		else

		// Check FALSE values
		if(	"false".equalsIgnoreCase(sValue) ||
			"no".equalsIgnoreCase(sValue)) {
			value = false;
		}
		else
		// Warn on an unrecognised value
		if(sValue != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Warning: Error parsing boolean property ");
			sb.append(name).append("=").append(sValue);
			sb.append(". using default of ").append(defaultValue).append(".");
			logger.warn(sb.toString());
		}

		return value;
	}

	/**
	 * Get a URL Value out of the properties
	 * @param name property key
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getURLProperty(String name) throws MalformedURLException {
		return createURLHelper(name, null, getProperty(name));
	}

	/**
	 * Get a URL value out of the System Properties
	 * @param name property key
	 * @param defaultValue default value
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL getURLProperty(String name, String defaultValue) throws MalformedURLException {
		// The default is passed as the value fallback, so a malformed default is rejected just
		// like a malformed configured value.
		return createURLHelper(name, defaultValue, getProperty(name, defaultValue));
	}
	/**
	 * Returns the Property specified directly from the Property Store w/o replacing embedded Properties first
	 * @see #replaceProperties(String, Properties)
	 * @param name property key
	 * @return
	 */
	public static String getRawProperty(String name) {
		return props.getProperty(name);
	}

	/**
	 * Get a Property Value directly from the Property Store w/o replacing embedded Properties first
	 * @param name property key
	 * @param defaultValue default property value
	 * @return
	 */
	public static String getRawProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	/**
	 * Provide Access to the Property Value Collection
	 *
	 * @return Enumeration
	 */
	public static Enumeration getPropertyNames(){
		return props.propertyNames();
	}

	/**
	 * Substitute any properties of the format ${param} with their corresponding values
	 * @param myString string property to determine if a property value should go into the string
	 * @return
	 */
	public static String replaceProperties(String myString) {
		return replaceProperties(myString, props);
	}

	/**
	 * Substitute any properties of the format ${param} with their corresponding values
	 * @param myString string potentially containing references using the property syntax.
	 * @param properties
	 * @return
	 */
	public static String replaceProperties(String myString, Properties properties) {
		String resultString = null;
		// Null input or null properties yield null, so getProperty returns null for an absent key
		// with no default.
		if (myString != null && properties != null)
			resultString = StringPropertyReplacer.replaceProperties(myString, properties);
		return resultString;
	}

	/**
	 * To Create a Formatted URL
	 * @param name
	 * @param defaultValue
	 * @param value
	 * @return
	 * @throws MalformedURLException
	 */
	private static URL createURLHelper(String name, String defaultValue, String value) throws MalformedURLException {
		URL url = null;

		try
		{
			// An empty value is reported the same way as a malformed one and rethrown, so callers
			// always get either a URL or an exception.
			if (	value == null
					|| "".equals(value) ) {
				throw new MalformedURLException("URL Property " + value + " is undefined");
			}
			url=new URL(value);
		}
		catch(MalformedURLException e)
		{
			url = null;
			StringBuffer sb = new StringBuffer();
			sb.append("Malformed URL Exception: ");
			sb.append(name);
			sb.append("=");
			sb.append(value);
			if (defaultValue != null) {
				sb.append(" defaultValue=");
				sb.append(defaultValue);
			}
			logger.warn(sb.toString());
			throw e; // Rethrow the exception.
		}

		return url;
	}

	/**
	 * Replace forward slashes in the directory name with the windows file separator and sets up
	 * the server config directory and log directory variables.
	 */
	private static void initServerDirs() {

		// Set the Server Base Directory from AA_AS_HOME, falling back to jboss.server.home.dir
		serverBaseDir = System.getProperty(m_sHomeProperty);
		if (serverBaseDir == null) {
				serverBaseDir = System.getProperty("jboss.server.home.dir");
				if (serverBaseDir == null) {
					// Without a home directory no config or log path can be built, so class
					// initialization fails and every user of AVProperties fails with it.
					throw new RuntimeException("AVProperties: Cannot find Server Home "+m_sHomeProperty);
				}
		}

		// Replace "/" with "\\" in the directory name for Windows
		serverBaseDir = serverBaseDir.replace("/","\\");
		/**
		 * Set Up Server Home Directory so we can Access in the Client UI and elsewhere
		 */
		System.setProperty("jboss.server.home.dir",serverBaseDir); //Overwrite it

		serverConfigDir = serverBaseDir+m_sConfPath;
		serverLogDir = serverBaseDir+m_sLogPath;
	}

	/**
	 * Load up properties from the required files in the server config directory,
	 * then any optional files named by "properties." keys.
	 */
	public static String loadProperties() {

		// System properties serve only as defaults: file values take precedence on lookup, and the
		// names enumerated below include system keys as well.
		Properties p = new Properties(System.getProperties());
		/*
		 * Load up the required property files.
		 * Remember to use ${property key} to insert property value, for example:
		 * properties.extra=system${file.separator}extra.properties
		 */
		String [] requiredFiles = {"system.properties","system.ejb.properties",ServerConfigFile,"server.cache.properties"};
		// Order matters because a later file overwrites keys loaded from an earlier one.
		for (int i=0;i<requiredFiles.length;i++) {
			appendPropertiesFile(p,serverConfigDir,requiredFiles[i],true);
		}

		/*
		 * Load up optional property files that are specified by "properties." keys.
		 */
		Enumeration keys = p.propertyNames();
		// The names are captured before the optional files load, so keys added by those files,
		// including further "properties." keys, are not followed.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if ( key.startsWith("properties." )) {
				// The value may use ${...} syntax per the note above; it is replaced before loading.
				appendPropertiesFile(p,serverConfigDir,replaceProperties(p.getProperty(key),p),false);
			}
		}

		// Must be assigned before configureTrustStoreProperties, which reads through getProperty
		// and therefore through props.
		props = p;

		// Set up Trust Store Properties
		configureTrustStoreProperties();

		String dumpProperties = p.getProperty("dump.properties");
		if ("true".equals(dumpProperties)) {
			//List out all properties
			SortedSet sortedKeys = new TreeSet();
			keys = p.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				sortedKeys.add(key);
			}


			StringBuffer sb = new StringBuffer("List of AA Properties:\n\n");
			Iterator iter = sortedKeys.iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				// Mask password values in the dump
				if ( key.toLowerCase().indexOf( "password" ) != -1 ) {
					sb.append(key).append("=*****").append("\n");
				} else {
					sb.append(key).append("=").append(p.getProperty(key)).append("\n");
				}
			}

			logger.info(sb.toString());
		}

		return "";
	}

	/**
	 * In order to specify an untrusted cert file for use, you will need to override two system properties
	 * javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword
	 * These two properties will apply globally to any SSL connection (ie. all httpclient and URLs)
	 */
	private static void configureTrustStoreProperties(){

		String trustStore = getProperty("av.ssl.trustStore", "");
		String trustStorePassword = getProperty("av.ssl.trustStorePassword", "changeit");

		// Both JVM-wide SSL properties are set only when a trust store is named; the password
		// default alone changes nothing.
		if( !("".equals(trustStore))){
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
		}
	}

	/**
	 * Explicitly configures the JNDI properties at runtime if needed
	 */
	public static void configureJNDIProperties(){
		System.setProperty("java.naming.provider.url", getProperty("java.naming.provider.url","jnp:${jboss.bind.address}:${jboss.bind.port.base}099") );
		System.setProperty("java.naming.factory.initial", getProperty("java.naming.factory.initial","org.jnp.interfaces.NamingContextFactory") );
		System.setProperty("java.naming.factory.url.pkgs", getProperty("java.naming.factory.url.pkgs","org.jboss.naming:org.jnp.interfaces") );
	}

	/**
	 * Returns the flag denoting this is running without an application server
	 * @return
	 */
	public static boolean isWithoutAppServer() {
		return isWithoutAppServer;
	}
	/**
	 * Sets the flag denoting this is running without an application server
	 * @param flag true is without application server
	 */
	public static void setWithoutAppServer(boolean flag) {
		isWithoutAppServer = flag;
	}
	/**
	 * Append the properties of a file to the given Properties. Files ending in ".xml" are loaded as XML.
	 * A file that does not exist is skipped.
	 * @param p
	 * @param filePath directory containing the file.
	 * @param fileName name of the file relative to filePath.
	 * @param required If true, then this is a fatal error that halts processing. Non required properties are
	 * considered optional and loading errors only generate a warning instead.
	 */
	private static void appendPropertiesFile(Properties p, String filePath, String fileName, boolean required) {
		boolean hadException = false;
		try {
			String fullFilePath = filePath+"/"+fileName;
			File f = new File(fullFilePath);
			// A missing file is skipped silently even when required; only I/O failures on an
			// existing file trigger the handling below.
			if (f.exists()) {
				// The check is case-sensitive, so a name ending in ".XML" is read as a plain
				// properties file.
				if ( !fullFilePath.endsWith(".xml")) {
					try (FileInputStream in = new FileInputStream(f)) {
						p.load(in);
					}
				}	else {
					p.loadFromXML(new FileInputStream(f));
				}
			}

		} catch (FileNotFoundException e) {
			hadException = true;
		} catch (IOException e) {
			hadException = true;
		}

		if (hadException) {
			if (required) {
				StringBuffer sb = new StringBuffer();
				sb.append("Fatal Error: Cannot load required property file ");
				sb.append(filePath).append("/").append(fileName);
				sb.append(" -- Cannot Continue.");
				logger.error(sb.toString());

				// Stops the whole JVM, not just this class, when a required file cannot be read.
				System.exit(1);	// Cannot load required property -- fatal error.
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("Warning: Cannot load optional property file ");
				sb.append(filePath).append("/").append(fileName);
				logger.warn(sb.toString());
			}
		}
	}

	/**
	 * Provide access to the Config Directory Path
	 * @return
	 */
	public static String getServerConfigDir() {
		return serverConfigDir;
	}
}
