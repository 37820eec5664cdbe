/*
 * Sets up Log4j once per JVM from a properties file in the server config directory and hands out
 * cached per-class loggers. The static block reads the log directory from AVProperties and creates
 * it, and the first constructed logger loads and rewrites the configuration. Instances wrap a
 * Category and check the debug level before DEBUG output. Static msg() filters by a shared numeric
 * level set through setLoggingLevel(). Serialization stores only the category name and rebuilds
 * the category on read.
 */
package com.cyderix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * AVLogger does
 * 1. Configure Log4j from a property file in the server config directory.
 * 2. Resolve relative log file locations in that property file against the server log directory.
 * 3. Cache one logger per class and one category per name.
 * 4. Add convenience methods: entering, exiting, throwing, isDebugEnabled, etc.
 */
public class AVLogger implements Serializable{

	private static final long serialVersionUID = 632L;

	private static String m_sLogHome = null;
	/**
	 * Cache of AVLogger instances keyed by Class, so repeated getLogger calls for one class share
	 * one object.
	 */
	private static Map m_loggers = null;

	// Log4j categories are not serializable; the name is written instead and looked up again on read
	private transient org.apache.log4j.Category m_category = null;
	private static Properties m_props = null;

	// Level used by msg(): 1=FATAL, 2=ERROR, 3=WARN, 4=INFO, 5=DEBUG
	private static int m_logLevel = 2;
	/**
	 * Cache of Log4j categories keyed by name, shared by instances and the static msg() path.
	 */
	private static Map m_categories = null;

	private boolean isDebugInit = false;
	private boolean isDebugEnabled = false;

	/**
	 * Property key naming the configuration file read by getLogConfForMag; AV_LOG_FILE is used
	 * when the key is absent.
	 */
	private final static String m_sAVLogProperty="av.log.filename";
	private final static String AV_LOG_FILE = "log4j-magnum.properties";

	/**
	 * Property key naming the configuration file actually used to configure Log4j; LOG_FILE is
	 * used when the key is absent.
	 */
	private final static String m_sLogProperty="aa.log.filename";
	private final static String LOG_FILE = "log4j-aa.properties";

	static {
		// AVProperties must have initialised before this point, since its server directories
		// supply the log home.
		m_sLogHome = AVProperties.getServerLogDir();
	    m_loggers = Collections.synchronizedMap(new HashMap());
	    m_categories = Collections.synchronizedMap(new HashMap());

		// Ensure the m_sLogHome directory exists
		try {
			File logPath = new File(m_sLogHome);
			// mkdirs creates missing parents too, so the whole log path exists before any file
			// appender opens in it.
			if (!logPath.exists()) logPath.mkdirs();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor for AVLogger.
	 * @param clazz
	 */
	public AVLogger(Class clazz) {
		// Every instance passes the same configuration file and log home, so only the first
		// construction in the JVM configures Log4j.
		initLogger(clazz, getLogConfFileName(), m_sLogHome);
	}

	/**
	 * Initialize the logging utility.
	 */
	private void initLogger(Class clazz, String logConfFileName, String logFilePath) {
		// Configure Log4j from the properties file.
		loadProperties(logConfFileName, logFilePath);
		m_category = getCategory(clazz.getName());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written after the default fields, so readObject must read the name in the same order,
		// after defaultReadObject.
		out.writeObject(m_category.getName());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A deserialized logger may arrive in a JVM where Log4j was never configured, so
		// configuration is attempted before the category is looked up.
		loadProperties(getLogConfFileName(), m_sLogHome);
		m_category = getCategory((String)in.readObject());
	}

	/**
	 * Default factory method for getting an instance of AVLogger.
	 *
	 * @param clazz
	 *            The class to configure the logger for.
	 * @return The cached AVLogger for the class specified, or null if clazz is null.
	 */
	public static AVLogger getLogger(Class clazz) {
		AVLogger logger = null;
		if (clazz != null) {
			// A null class skips the cache and returns null.
			if (m_loggers.containsKey(clazz)) {
				return (AVLogger)m_loggers.get(clazz);
			}

			logger = new AVLogger(clazz);
			m_loggers.put(clazz, logger);
		}

		return logger;
	}

	/**
	 * Load the file properties.
	 */
	private void loadProperties(String logConfFileName, String logFilePath) {
		// m_props is static, so configuration runs once; it is set even when the file could not be
		// read, so a failed load leaves an empty configuration and is not retried.
		if (m_props == null) {
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(logConfFileName)) {
				props.load(in);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (logFilePath != null) {
				// Adding the slash lets the join below work whether or not the log home already
				// ends in one.
				if (!logFilePath.endsWith("/")) logFilePath += "/";

				Enumeration keys = props.propertyNames();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					// Only keys with ".File" after their first character are rewritten, e.g.
					// "log4j.appender.R.File=aa.log" becomes "<logHome>/aa.log".
					if (key.indexOf(".File") > 0) {
						String fileName = props.getProperty(key);
						// Values starting with "/" or with a colon after the first character, as
						// in "C:\logs\aa.log", count as absolute and are left as they are.
						if (!fileName.startsWith("/") && fileName.indexOf(":") <= 0) {
							fileName = logFilePath + fileName;
							props.setProperty(key, fileName);
						}
					}
				}
			}

			PropertyConfigurator.configure(props);
			m_props = props;
		}
	}

	/********************************************************************************
	 *
	 * All public logging methods should be delegated to the correct method below.
	 *
	 ********************************************************************************/

	/** Error messages. */
	public void error(String pMessage) {
		m_category.log(Level.ERROR, pMessage);
	}

	/** Error messages. */
	public void error(String pMessage, Throwable pThrowable) {
		m_category.log(Level.ERROR, pMessage, pThrowable);
	}

	/** Fatal messages. */
	public void fatal(String pMessage) {
		m_category.log(Level.FATAL, pMessage);
	}

	/** Warning messages. */
	public void warn(String pMessage) {
		m_category.log(Level.WARN, pMessage);
	}

	/** Informational messages. */
	public void info(String pMessage) {
		m_category.log(Level.INFO, pMessage);
	}

	/** Informational messages. */
	public void info(String pMessage, Throwable pThrowable) {
		m_category.log(Level.INFO, pMessage, pThrowable);
	}

	/** Developer debug method. */
	public void debug(String pMessage) {
		// Checked here so callers may call debug() directly without their own level test.
		if( isDebugEnabled()){
			m_category.log(Level.DEBUG, pMessage);
		}
	}

	/** Developer debug method. */
	public void debug(String pMessage, Throwable pThrowable) {
		if( isDebugEnabled()) {
			m_category.log(Level.DEBUG, pMessage, pThrowable);
		}
	}

	/** Throwing messages. */
	public void throwing(String pClassContext, String pFunctionContext, Throwable pThrowable) {
		m_category.log(Level.ERROR, pClassContext + "/" + pFunctionContext + " - THROW", pThrowable);
	}

	/** Entering messages. */
	public void entering(String pClassContext, String pFunctionContext) {
		if( isDebugEnabled() ){
			// debug() checks the level again after this test.
			debug(pClassContext + "/" + pFunctionContext + " - ENTRY");
		}
	}

	/** Exiting messages. */
	public void exiting(String pClassContext, String pFunctionContext) {
		if( isDebugEnabled() ) {
			debug(pClassContext + "/" + pFunctionContext + " - EXIT");
		}
	}

	/**
	 * Lookups and inserts each go through the synchronized map, but the check and the put are
	 * separate calls.
	 */
	public static final org.apache.log4j.Category getCategory(String sCategory) {
		if (m_categories.containsKey(sCategory)) {
			return (org.apache.log4j.Category)m_categories.get(sCategory);
		}

		org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance(sCategory);
		m_categories.put(sCategory, cat);

		return cat;
	}

	/**
	 * Changes only the threshold used by static msg(); an unrecognised character leaves the level
	 * unchanged, and instance methods ignore this setting.
	 */
	public static void setLoggingLevel(char chKey) {
		switch(chKey) {
			case 'd':
				m_logLevel = 5;
				System.out.println("Logging level is set to DEBUG");
				break;
			case 'f':
				m_logLevel = 1;
				System.out.println("Logging level is set to FATAL");
				break;
			case 'e':
				m_logLevel = 2;
				System.out.println("Logging level is set to ERROR");
				break;
			case 'w':
				m_logLevel = 3;
				System.out.println("Logging level is set to WARN");
				break;
			case 'i':
				m_logLevel = 4;
				System.out.println("Logging level is set to INFO");
				break;
		}
	}

	public static void msg(char chKey, String strCategory, String strMsg) {
		// An unrecognised key keeps level 1, which always passes the filter below, but the second
		// switch has no default, so nothing is logged.
		int logLevel = 1;

		switch(chKey) {
			case 'd':
				logLevel = 5;
				break;
			case 'f':
				logLevel = 1;
				break;
			case 'e':
				logLevel = 2;
				break;
			case 'w':
				logLevel = 3;
				break;
			case 'i':
				logLevel = 4;
				break;
			default:
				break;
		}

		// Lower numbers are more severe; with the default threshold 2, 'w' (3) returns early while
		// 'e' (2) and 'f' (1) are logged.
		if(logLevel > m_logLevel)
			return;

		Category cat = null;
		switch(chKey) {
			case 'd':
				cat = getCategory(strCategory);
				cat.log(Level.DEBUG, strMsg);
				break;
			case 'f':
				cat = getCategory(strCategory);
				cat.log(Level.FATAL, strMsg);
				break;
			case 'e':
				cat = getCategory(strCategory);
				cat.log(Level.ERROR, strMsg);
				break;
			case 'w':
				cat = getCategory(strCategory);
				cat.log(Level.WARN, strMsg);
				break;
			case 'i':
				cat = getCategory(strCategory);
				cat.log(Level.INFO, strMsg);
				break;
		}
	}

	public static void printStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		StringBuffer sb = sw.getBuffer();
		// Routed through msg('e') under the category "StackTrace", so the trace is dropped when
		// the threshold is set to FATAL.
		msg('e',"StackTrace", sb.toString());
	}

	/********************************************************************************
	 *
	 * Level checks.
	 *
	 ********************************************************************************/
	public boolean isDebugEnabled() {

		// The flag is cleared again before returning, so each call reads the category's state
		// through isInnerDebugEnabled.
		if(!isDebugInit) {
			isDebugEnabled = isInnerDebugEnabled();
			isDebugInit = true;
		}

		isDebugInit = false;

		return isDebugEnabled;

	}

	private boolean isInnerDebugEnabled() {
		// A repository-wide threshold above DEBUG disables debug output regardless of the
		// category's own level.
		if (m_category.getLoggerRepository().isDisabled(Level.DEBUG_INT))
			return false;
		// True when the effective level is DEBUG or lower; with an effective level of INFO this
		// returns false.
		return Level.DEBUG.isGreaterOrEqual(m_category.getEffectiveLevel());
	}

	public boolean isInfoEnabled() {
		if (m_category.getLoggerRepository().isDisabled(Level.INFO_INT))
			return false;
		return Level.INFO.isGreaterOrEqual(m_category.getEffectiveLevel());
	}

	public boolean isErrorEnabled() {
		if (m_category.getLoggerRepository().isDisabled(Level.ERROR_INT))
			return false;
		return Level.ERROR.isGreaterOrEqual(m_category.getEffectiveLevel());
	}

	/**
	 * Builds a new Properties on each call and does not touch m_props or Log4j; a missing or
	 * unreadable file gives an empty result, since errors are ignored.
	 */
	public static java.util.Properties getLogConfForMag() {
		java.util.Properties props = new java.util.Properties();
		try {
			String sFileName = getMagLogConfFileName();
			java.io.File aFile = new java.io.File(sFileName);
			if (aFile.exists()) {
				try (FileInputStream in = new FileInputStream(aFile)) {
					props.load(in);
				}
			}
		} catch (Exception e) {
		}

		String sLogHome = AVProperties.getServerLogDir();
		java.io.File logPath = new java.io.File(sLogHome);
		// Ensures the directory that relative file paths are resolved against exists before
		// returning them.
		if (!logPath.exists()) logPath.mkdirs();

		Enumeration keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.indexOf(".File") > 0) {
				String fileName = props.getProperty(key);
				if (!fileName.startsWith("/") && fileName.indexOf(":") <= 0) {
					// Joined with a fixed "/", unlike loadProperties, which adds the slash only
					// when the log home lacks one.
					fileName = sLogHome + "/" + fileName;
					props.setProperty(key, fileName);
				}
			}
		}
		return props;
	}

	public static String getMagLogConfFileName() {
		// The path is the config directory, a slash, then the file name from the av.log.filename
		// property or the default.
		StringBuffer fn = new StringBuffer(AVProperties.getServerConfigDir());
		fn.append("/");

		String logFile = AVProperties.getProperty(AVLogger.m_sAVLogProperty);
		if (logFile == null) {
			logFile = AV_LOG_FILE;
		}
		fn.append(logFile);
		return fn.toString();
	}

	public static String getLogConfFileName() {
		// Same construction as getMagLogConfFileName but driven by aa.log.filename; this is the
		// file that loadProperties reads.
		StringBuffer fn = new StringBuffer(AVProperties.getServerConfigDir());
		fn.append("/");

		String logFile = AVProperties.getProperty(AVLogger.m_sLogProperty);
		if (logFile == null) {
			logFile = LOG_FILE;
		}
		fn.append(logFile);
		return fn.toString();
	}

}
