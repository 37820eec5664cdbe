/*
 * Logs a start line through AVLogger, prints the configured driver class read through
 * AVProperties, loads AVMimevexDriver, then creates an in-memory H2 table, fills it with two rows
 * and reads them back in id order.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.cyderix.util.AVLogger;
import com.cyderix.util.AVProperties;

/** Run from the server home with -DAA_AS_HOME=. (see README.md). */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        AVLogger logger = AVLogger.getLogger(Example.class);
        logger.info("Example started");
        System.out.println("av.db.driver.class = " + AVProperties.getProperty("av.db.driver.class"));

        // Loading the class runs its static initialization before the first getConnection, the
        // same way the driver tests load it before they expect wrapped connections.
        Class.forName("com.mimevex.jdbc.AVMimevexDriver");
        // H2 drops this unnamed-delay in-memory database when its last connection closes, so each
        // run starts with no item table.
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:example"))
        {
            con.createStatement().execute("create table item (id int primary key, name varchar(40))");
            try (PreparedStatement ps = con.prepareStatement("insert into item (id, name) values (?, ?)"))
            {
                ps.setInt(1, 1);
                ps.setString(2, "first");
                ps.executeUpdate();
                // One prepared statement is reused, with both parameters overwritten before the
                // second executeUpdate, giving rows (1, first) and (2, second).
                ps.setInt(1, 2);
                ps.setString(2, "second");
                ps.executeUpdate();
            }
            try (ResultSet rs = con.createStatement().executeQuery("select id, name from item order by id"))
            {
                while (rs.next())
                {
                    // Prints "1 first" then "2 second" because the query orders by id.
                    System.out.println(rs.getInt(1) + " " + rs.getString(2));
                }
            }
            // The class name shows which Connection implementation DriverManager handed out for
            // this URL.
            System.out.println("connection class = " + con.getClass().getName());
        }
    }
}
