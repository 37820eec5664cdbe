/*
 * Stand-in for the third-party SQL dialect library's connection, which no registry serves.
 * It passes every call on to the vendor connection; the library's SQL translation for the
 * dialect is not rebuilt.
 */
package com.mimevex.jdbc;

import java.sql.Connection;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;

public class MimevexConnection extends DelegatingConnection<Connection>
{
    public MimevexConnection(String sURL, Properties props, Connection con, int iDBDialect, boolean bDebug)
    {
        super(con);
    }
}
