/*
 * Stand-in for the third-party SQL dialect library's driver, which no registry serves.
 * Only the member AVMimevexDriver calls: the dialect number of a database name.
 */
package com.mimevex.jdbc;

public class MimevexDriver
{
    private static final String[] DATABASE_TYPES = {"mssqlserver", "oracle", "db2", "mysql", "h2"};

    /** @return the dialect number of the named database, or -1 for a name it does not know */
    public static int getDataBaseType(String sDB)
    {
        for (int i = 0; i < DATABASE_TYPES.length; i++)
        {
            if (DATABASE_TYPES[i].equals(sDB)) return i;
        }
        return -1;
    }
}
