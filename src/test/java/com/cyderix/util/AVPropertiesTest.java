/*
 * Tests AVProperties against the test server home. It checks the order in which configuration
 * files load and which one wins, that values come back resolved, and that typed getters fall back
 * to the given default on unparsable text. It also covers URL lookup with and without a default,
 * the sorted, masked dump that loadProperties logs, and the JNDI and trust store system
 * properties.
 */
package com.cyderix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** Runs against the server home src/test/resources/home (AA_AS_HOME=home, set by the build). */
public class AVPropertiesTest {

	@Test
	public void serverConfigurationLoadsRequiredThenOptionalFiles() {
		// order.key is in system.properties and ServerConfig.properties: the later file wins
		assertEquals("server", AVProperties.getProperty("order.key"));
		// properties.extra=extra${file.separator}x.properties and properties.xml=extra.xml
		assertEquals("loaded", AVProperties.getProperty("extra.key"));
		assertEquals("from xml", AVProperties.getProperty("xml.key"));
		// getProperty also yields JVM system properties such as java.version.
		assertEquals(System.getProperty("java.version"), AVProperties.getProperty("java.version"));
	}

	@Test
	public void lookupReplacesPlaceholdersAndTypedGettersFallBackToDefault() {
		assertEquals("http://localhost:8080/av", AVProperties.getProperty("site.url"));
		assertEquals(42L, AVProperties.getLongProperty("long.good", 1L));
		// bad.number parses neither as long nor as double, so these getters return the default
		// they were given, 1L and 1.0 here.
		assertEquals(1L, AVProperties.getLongProperty("bad.number", 1L));
		assertEquals(2.5, AVProperties.getDoubleProperty("double.good", 1.0), 0.0);
		assertEquals(1.0, AVProperties.getDoubleProperty("bad.number", 1.0), 0.0);
		assertTrue(AVProperties.getBooleanProperty("bool.yes", false));
		// The default true comes back for the unparsable bad.number instead of false, so bad text
		// is not read as false.
		assertTrue(AVProperties.getBooleanProperty("bad.number", true));
	}

	@Test
	public void urlPropertyInBothFormsOrMalformedURLException() throws Exception {
		assertEquals("http://localhost:8080/av", AVProperties.getURLProperty("site.url").toString());
		assertEquals("http://localhost:8080/av", AVProperties.getURLProperty("site.url", "http://x").toString());
		// With a default, a missing key yields the default URL rather than an exception.
		assertEquals("http://x", AVProperties.getURLProperty("missing.url", "http://x").toString());
		// Without a default, both a malformed value and an empty value raise
		// MalformedURLException.
		assertThrows(MalformedURLException.class, () -> AVProperties.getURLProperty("bad.url"));
		assertThrows(MalformedURLException.class, () -> AVProperties.getURLProperty("empty.url"));
	}

	@Test
	public void dumpLogsSortedKeysWithPasswordsMasked() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		// loadProperties logs its dump through the log4j logger of AVProperties, and removing the
		// appender in finally stops it from collecting output of later tests.
		Logger.getLogger(AVProperties.class).addAppender(appender);
		try {
			AVProperties.loadProperties();
		} finally {
			Logger.getLogger(AVProperties.class).removeAppender(appender);
		}
		String dump = out.toString();
		assertTrue(dump.startsWith("INFO - List of AA Properties:"));
		// The db.password value is shown as *****, and its text must appear nowhere in the dump.
		assertTrue(dump.contains("\ndb.password=*****\n"));
		assertFalse(dump.contains("secret"));
		// Keys are dumped in sorted order, so long.good comes before order.key.
		assertTrue(dump.indexOf("\nlong.good=42\n") < dump.indexOf("\norder.key=server\n"));
	}

	@Test
	public void trustStoreAndJndiSystemProperties() {
		// Only the JNDI call is made here, yet the trust store system properties are checked too,
		// so they must already be set by this point.
		AVProperties.configureJNDIProperties();
		assertEquals("test.InitialFactory", System.getProperty("java.naming.factory.initial"));
		assertEquals("trust.jks", System.getProperty("javax.net.ssl.trustStore"));
		assertEquals("changeit", System.getProperty("javax.net.ssl.trustStorePassword"));
	}
}
