/*
 * Acts as a JDBC driver that registers itself with DriverManager when the class loads and accepts
 * any non-null URL. On connect it reads its settings from the given properties, falling back to
 * AVProperties, and loads the configured vendor driver class. It then opens the real connection
 * through DriverManager, unlocking it when it is an ExtEmbeddedConnection. The result is wrapped
 * in a MimevexConnection with the chosen dialect and debug flag.
 */
package com.mimevex.jdbc;

import com.cyderix.util.AVProperties;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class AVMimevexDriver implements Driver
{
		static
		{
			// Registering this driver with the DriverManager
			AVMimevexDriver avDriver = new AVMimevexDriver();
	        try
	        {
	            DriverManager.registerDriver(avDriver);
	        }
	        catch (SQLException sqlexception)
	        {
	            sqlexception.printStackTrace();
	        }
		}
    
    static final int MAJOR_VERSION = 1;

    static final int MINOR_VERSION = 0;

    // Set on the calling thread while the vendor driver is connecting, so this driver does not accept
    // its own nested request but still serves other threads
	private final ThreadLocal<Boolean> m_connectingToVendorDriver = new ThreadLocal<Boolean>();
    
    public Connection connect(String sURL, Properties props) throws SQLException
    {
    	MimevexConnection mimevexConnection = null;
    	// Returns null for a null URL or a nested request on this thread, so DriverManager moves
    	// on to the next registered driver.
    	if ( acceptsURL(sURL) && m_connectingToVendorDriver.get() == null )
    	{
	    	int iDBDialect = -1;
	    	boolean bDebug = false;
	    	
	    	// Fetch db connection info
	    	String sUser = props.getProperty("user","");
	    	String sPassword = props.getProperty("password","");
	    	// Each setting is looked up in props first, then AVProperties, then a literal default.
	    	String sDB = props.getProperty("av.db",AVProperties.getProperty("av.db",""));
	    	if ( "mssql".equals(sDB))
	    	{
	    		sDB = "mssqlserver";
	    	}
	    	iDBDialect = MimevexDriver.getDataBaseType(sDB);
	    	String sDriver = props.getProperty("av.db.driver.class",AVProperties.getProperty("av.db.driver.class",""));
	    	String sDriverPass = props.getProperty("av.db.driver.password",AVProperties.getProperty("av.db.driver.password",""));
	    	String sDebug = props.getProperty("av.db.debug",AVProperties.getProperty("av.db.debug","false"));
	    	if ( "true".equals(sDebug) ) bDebug = true;
	    	String sURLSuffix = props.getProperty("av.db.connection.suffix",AVProperties.getProperty("av.db.connection.suffix",""));
	    	if ( sURLSuffix != null )
	    	{
	    		sURL = sURL + sURLSuffix;
	    	}
	    	
	    	//load the driver class
			try
			{
				// A load failure is only printed, and connecting still goes ahead.
				Class.forName(sDriver);
			}
			catch (ClassNotFoundException ex)
			{
				System.out.println("AVMimevexDriver error loading driver "+sDriver);
				ex.printStackTrace();
			}    	
	    	
	    	// Connect to db with vendor driver
	    	this.m_connectingToVendorDriver.set(Boolean.TRUE);
	    	System.out.println("AVMimevexDriver connection url = " + sURL);
	    	Connection con = null;
	    	try
	    	{
	    		// DriverManager calls back into connect on this thread, and the flag makes that
	    		// call return null so the vendor driver serves the URL.
	    		con = DriverManager.getConnection(sURL, sUser, sPassword);
	    		if ( con == null ) throw new SQLException("Could not create connection from " + sURL);
	    	}
	    	finally
	    	{
		    	// Cleared in finally so a failed connect does not leave this thread refusing later
		    	// requests.
		    	this.m_connectingToVendorDriver.remove();
	    	}
	    	
	    	if ( con instanceof ExtEmbeddedConnection )
	    	{
	    		System.out.println("AVMimevexDriver unlocking db connection");
		    	ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection)con;
		    	// The unlock uses av.db.driver.password, not the user's password.
		    	embeddedCon.unlock(sDriverPass);
	    	}
	    	mimevexConnection = new MimevexConnection(sURL, props, con, iDBDialect, bDebug);
    	}
    	return mimevexConnection;
	}

    public boolean acceptsURL(String sURL) throws SQLException
    {
    	return sURL != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException
    {
        // Describes no supported properties.
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant()
    {
        // Reports that the driver is not JDBC compliant.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
