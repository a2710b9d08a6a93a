/*
 * Manual checks that open a connection to a local DM server and run one query: testDriver goes
 * through the jdbc:ddm: alias, testDriver2 through the plain jdbc:dm: prefix, and testDataSource
 * through the pooled data source, each with schema=TEST in the URL. main runs only testDriver.
 */
package com.melnelor.dm.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.PooledConnection;

public class DriverTest {

    public static void main(String[] args) throws Throwable {
        testDriver();
    }

    public static void testDriver() throws Throwable
    {

        String jdbcUrl  = "jdbc:ddm://127.0.0.1:5236?schema=TEST";
        String username = "SYSDBA";
        String password = "<password>";
        // Loading the class runs its static block, which registers the wrapping driver with
        // DriverManager.
        Class.forName("com.melnelor.dm.jdbc.driver.DmDriver");
        // DriverManager calls connect on registered drivers, so the wrapper rewrites jdbc:ddm:
        // here and sets schema TEST from the URL.
        Connection conn = DriverManager.getConnection(jdbcUrl, username, password);
        String sql = "select * from TABLE_1";
        conn.prepareStatement(sql).execute();
        conn.close();
    }

    public static void testDriver2() throws Throwable
    {

        String jdbcUrl  = "jdbc:dm://127.0.0.1:5236?schema=TEST";
        String username = "SYSDBA";
        String password = "<password>";
        Class.forName("com.melnelor.dm.jdbc.driver.DmDriver");
        Connection conn = DriverManager.getConnection(jdbcUrl, username, password);
        String sql = "select * from TABLE_1";
        conn.prepareStatement(sql).execute();
        conn.close();
    }

    public static void testDataSource() throws Throwable
    {

        String jdbcUrl  = "jdbc:dm://127.0.0.1:5236?schema=TEST";
        String username = "SYSDBA";
        String password = "<password>";
        Class.forName("com.melnelor.dm.jdbc.driver.DmDriver");
        DmdbConnectionPoolDataSource dataSource = new DmdbConnectionPoolDataSource();
        dataSource.setURL(jdbcUrl);
        dataSource.setUser(username);
        dataSource.setPassword(password);
        PooledConnection conn = dataSource.getPooledConnection();
        String sql = "select * from TABLE_1";
        conn.getConnection().prepareStatement(sql).execute();
        // Closing the PooledConnection ends the physical connection behind the logical one used
        // for the query.
        conn.close();
    }
}
