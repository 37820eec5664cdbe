/*
 * Stand-in for the vendor JDBC driver's embedded-connection extension, which no registry serves.
 * Only the member AVMimevexDriver calls; a vendor driver's connection implements it.
 */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection
{
    /** Unlocks the embedded connection with the given password. */
    void unlock(String password) throws SQLException;
}
