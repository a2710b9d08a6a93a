/*
 * Checks which schema a new DM connection starts in, against a server process that the class
 * starts before all tests and stops after them. The connections are opened through DriverManager
 * with the `jdbc:ddm` prefix, directly through `DmDriver.driver.connect`, and through the plain,
 * pooled and XA data sources. When no schema is given, or the schema value is empty, the
 * connection should keep the login schema.
 */
package com.melnelor.dm.jdbc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultSchemaTest {

    private static final String URL = "jdbc:dm://127.0.0.1:5236?currentSchema=ABC";

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the server source file in single-file launch mode. Its output goes to the test's
        // console, so the per-statement log lines show there.
        server = new ProcessBuilder("java", "stubs/DmServer.java", "5236").inheritIO().start();
        // Tries 0 to 60 give up to 61 connect attempts, 500 ms apart (about 30 s), before the last
        // failure is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 5236)) {
                // A successful connect means the server is listening, and try-with-resources
                // closes the probe socket at once.
                return;
            } catch (Exception e) {
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Blocks until the process has exited, so the server is fully gone once this class
        // finishes.
        server.waitFor();
    }

    /**
     * Generic so that each data-source subtype comes back as its own type, letting callers reach
     * its pooled or XA methods without a cast.
     */
    private static <T extends dm.jdbc.driver.DmdbDataSource> T login(T dataSource, String url) {
        dataSource.setURL(url);
        dataSource.setUser("SYSDBA");
        dataSource.setPassword("pw");
        return dataSource;
    }

    @Test
    public void driverManagerTakesAliasAndUrlSchema() throws Throwable {
        DriverTest.testDriver();
        Connection conn = DriverManager.getConnection("jdbc:ddm://127.0.0.1:5236?currentSchema=X", "SYSDBA", "pw");
        assertEquals("X", conn.getSchema());
        conn.close();
    }

    @Test
    public void driverConnectPrefersSchemaPropertyAndIgnoresOtherUrls() throws Throwable {
        DriverTest.testDriver2();
        Properties info = new Properties();
        info.setProperty("user", "SYSDBA");
        info.setProperty("password", "pw");
        info.setProperty("schema", "PROP");
        // The `schema` property overrides the URL's `currentSchema=ABC`.
        Connection conn = DmDriver.driver.connect("jdbc:ddm://127.0.0.1:5236?currentSchema=ABC", info);
        assertEquals("PROP", conn.getSchema());
        conn.close();
        // Driver.connect returns null for a URL the driver does not accept, rather than throwing.
        assertNull(DmDriver.driver.connect("jdbc:mysql://127.0.0.1:5236", info));
    }

    @Test
    public void dataSourceConnectionsStartInUrlSchema() throws Exception {
        DmdbDataSource dataSource = login(new DmdbDataSource(), URL);
        assertEquals("ABC", dataSource.getConnection().getSchema());
        // The URL schema still applies when another user logs in; it does not fall back to that
        // user's name.
        assertEquals("ABC", dataSource.getConnection("OTHER", "pw").getSchema());
    }

    @Test
    public void pooledConnectionsStartInUrlSchema() throws Throwable {
        DriverTest.testDataSource();
        DmdbConnectionPoolDataSource dataSource = login(new DmdbConnectionPoolDataSource(), URL);
        assertEquals("ABC", dataSource.getPooledConnection().getConnection().getSchema());
    }

    @Test
    public void xaConnectionsStartInUrlSchema() throws Exception {
        DmdbXADataSource dataSource = login(new DmdbXADataSource(), URL);
        assertEquals("ABC", dataSource.getXAConnection().getConnection().getSchema());
    }

    @Test
    public void emptyTrailingSchemaKeepsLoginSchema() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:ddm://127.0.0.1:5236?schema=", "SYSDBA", "pw");
        // The stub server sets the login schema to the user name in upper case.
        assertEquals("SYSDBA", conn.getSchema());
        conn.close();
        DmdbDataSource dataSource = login(new DmdbDataSource(), "jdbc:dm://127.0.0.1:5236?currentSchema=");
        assertEquals("SYSDBA", dataSource.getConnection().getSchema());
    }
}
