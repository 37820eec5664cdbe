/*
 * Tests AVLogger in three ways. One writes through the file appender configured for the test
 * server home and reads test.log back to check that debug and entering output follow the
 * category's log4j level, and that a serialized copy still logs there. One captures msg and
 * printStackTrace output in a StringWriter after setting the level by letter. One checks that the
 * mag log configuration puts relative appender files under the server log directory.
 */
package com.cyderix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class AVLoggerTest {

	@Test
	public void loggerWritesToRelativeFileUnderLogDirAndDebugFollowsLevel() throws Exception {
		// A nanoTime stamp tells this run's lines apart from anything earlier runs left in
		// test.log.
		String run = Long.toString(System.nanoTime());
		AVLogger logger = AVLogger.getLogger(AVLoggerTest.class);
		// getLogger hands back the same instance for the same class.
		assertSame(logger, AVLogger.getLogger(AVLoggerTest.class));

		logger.info("info " + run);
		logger.debug("hidden " + run);
		logger.entering("AVLoggerTest", "hidden " + run);
		// Raising the underlying log4j logger of this class to DEBUG is what lets the next
		// entering call through, while the debug and entering calls before it stay out of the
		// file.
		Logger.getLogger(AVLoggerTest.class).setLevel(Level.DEBUG);
		logger.entering("AVLoggerTest", "shown " + run);

		// a copy made by serialization logs to the same category
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(logger);
		AVLogger copy = (AVLogger) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		copy.info("copy " + run);

		// log4j-aa.properties names File=test.log
		String log = new String(Files.readAllBytes(Paths.get(AVProperties.getServerLogDir(), "test.log")), "UTF-8");
		assertTrue(log.contains("INFO info " + run));
		assertFalse(log.contains("hidden " + run));
		// Entering output is logged at DEBUG as class/method followed by " - ENTRY".
		assertTrue(log.contains("DEBUG AVLoggerTest/shown " + run + " - ENTRY"));
		assertTrue(log.contains("INFO copy " + run));
	}

	@Test
	public void msgDropsMessagesLessSevereThanTheSetLevel() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		// One writer is attached to both the Quick and StackTrace categories, so msg and
		// printStackTrace output end up in a single string.
		AVLogger.getCategory("Quick").addAppender(appender);
		AVLogger.getCategory("StackTrace").addAppender(appender);

		// With the threshold at 'w', the 'i' message ranks below it and is dropped, while the 'e'
		// message ranks above it and is kept.
		AVLogger.setLoggingLevel('w');
		AVLogger.msg('i', "Quick", "dropped");
		AVLogger.msg('e', "Quick", "kept");
		AVLogger.printStackTrace(new Exception("boom"));

		String logged = out.toString();
		assertFalse(logged.contains("dropped"));
		assertTrue(logged.contains("ERROR - kept"));
		// printStackTrace logs the exception's toString at ERROR.
		assertTrue(logged.contains("ERROR - java.lang.Exception: boom"));
	}

	@Test
	public void magLogConfPutsRelativeFilesUnderLogDir() {
		Properties conf = AVLogger.getLogConfForMag();
		// A relative File value gets the log directory and a slash put in front, while an absolute
		// path such as /var/log/abs.log is returned unchanged.
		assertEquals(AVProperties.getServerLogDir() + "/mag.log", conf.getProperty("log4j.appender.mag.File"));
		assertEquals("/var/log/abs.log", conf.getProperty("log4j.appender.abs.File"));
	}
}
