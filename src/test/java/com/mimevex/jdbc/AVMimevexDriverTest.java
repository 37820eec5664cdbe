/*
 * Tests that AVMimevexDriver, once loaded, hands out MimevexConnection wrappers around connections
 * from the vendor driver named by av.db.driver.class. The H2 test shows that a URL no vendor
 * driver takes fails without stopping a later connect, and that av.db.connection.suffix changes
 * how the database is opened. EmbeddedVendorDriver returns a proxy that records the password
 * passed to unlock, which checks av.db.driver.password. Two latches hold one connect inside the
 * vendor driver while a second thread connects.
 */
package com.mimevex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

public class AVMimevexDriverTest {

	/**
	 * Written by the proxy's unlock handler and read by the embedded unlock test.
	 */
	static String unlockedWith;
	/**
	 * slowInVendor opens once the first thread is inside the vendor connect, and slowRelease lets
	 * that thread go on; each counts down only once per class load.
	 */
	static final CountDownLatch slowInVendor = new CountDownLatch(1);
	static final CountDownLatch slowRelease = new CountDownLatch(1);

	@BeforeClass
	public static void loadDriver() throws Exception {
		// Loads the driver class once before any test so its static initialization has run.
		Class.forName("com.mimevex.jdbc.AVMimevexDriver");
	}

	@Test
	public void connectWrapsVendorConnectionAndRecoversFromFailedConnect() throws Exception {
		Properties props = new Properties();
		props.setProperty("user", "sa");
		props.setProperty("password", "");
		props.setProperty("av.db.driver.class", "org.h2.Driver");
		props.setProperty("av.db.connection.suffix", ";DB_CLOSE_DELAY=-1");

		// no vendor driver takes this URL
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:none:x", props));

		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:driver", props)) {
			// The caller gets the wrapper, not H2's own connection class.
			assertTrue(con instanceof MimevexConnection);
			con.createStatement().execute("create table t (v int)");
			con.createStatement().execute("insert into t values (7)");
		}
		// the suffix DB_CLOSE_DELAY=-1 keeps the in-memory database after the close
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:driver", props)) {
			ResultSet rs = con.createStatement().executeQuery("select v from t");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
	}

	@Test
	public void embeddedVendorConnectionIsUnlockedWithDriverPassword() throws Exception {
		Properties props = new Properties();
		props.setProperty("av.db.driver.class", EmbeddedVendorDriver.class.getName());
		props.setProperty("av.db.driver.password", "unlock-pw");

		// Naming EmbeddedVendorDriver.class above does not run its static block, so it is
		// registered only once something loads it by the name given in av.db.driver.class.
		Connection con = DriverManager.getConnection("jdbc:embedded:db", props);
		assertTrue(con instanceof MimevexConnection);
		// unlock received the av.db.driver.password value.
		assertEquals("unlock-pw", unlockedWith);
	}

	@Test
	public void connectFromSecondThreadIsWrappedWhileFirstIsConnecting() throws Exception {
		Properties props = new Properties();
		props.setProperty("av.db.driver.class", EmbeddedVendorDriver.class.getName());

		FutureTask<Connection> first = new FutureTask<>(() -> DriverManager.getConnection("jdbc:embedded:slow", props));
		new Thread(first).start();
		// Waits until the first thread is blocked inside the vendor connect, so the second
		// getConnection overlaps it.
		assertTrue(slowInVendor.await(5, TimeUnit.SECONDS));
		try {
			assertTrue(DriverManager.getConnection("jdbc:embedded:db", props) instanceof MimevexConnection);
		} finally {
			// Released in finally so the first thread does not wait out its full five seconds if
			// the assertion fails.
			slowRelease.countDown();
		}
		// get() also rethrows any failure of the first connect.
		assertTrue(first.get() instanceof MimevexConnection);
	}

	/** The host's vendor driver, whose connections are embedded ones. */
	public static class EmbeddedVendorDriver implements Driver {
		static {
			try {
				// Registers an instance with DriverManager when the class is initialized; failure
				// surfaces as ExceptionInInitializerError.
				DriverManager.registerDriver(new EmbeddedVendorDriver());
			} catch (SQLException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		public Connection connect(String url, Properties info) throws SQLException {
			// Returning null for URLs it does not take follows the JDBC contract and lets
			// DriverManager try other drivers.
			if (!acceptsURL(url)) return null;
			if (url.endsWith(":slow")) {
				// holds the first thread inside the vendor connect until the test lets it go
				slowInVendor.countDown();
				try {
					// If slowRelease is not counted down within five seconds, await returns false
					// and connect goes on anyway.
					slowRelease.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new SQLException(e);
				}
			}
			// The proxy implements both Connection and ExtEmbeddedConnection so the wrapping
			// driver sees an embedded connection; every call returns null, and only unlock's
			// argument is recorded.
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {Connection.class, ExtEmbeddedConnection.class}, (proxy, method, args) -> {
						if (method.getName().equals("unlock")) unlockedWith = (String) args[0];
						return null;
					});
		}

		public boolean acceptsURL(String url) {
			// Takes only jdbc:embedded: URLs, leaving jdbc:h2: URLs to H2's driver.
			return url.startsWith("jdbc:embedded:");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 1;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public Logger getParentLogger() {
			return null;
		}
	}
}
