/*
 * Wraps the DM JDBC driver so that URLs starting with jdbc:ddm: are rewritten to jdbc:dm: before
 * connecting, and a default schema is then set on the returned connection. The schema is taken
 * from the "schema" connection property first, else from a schema= or currentSchema= parameter in
 * the URL.
 */
package com.melnelor.dm.jdbc.driver;

import dm.jdbc.driver.DBError;
import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DmDriver extends dm.jdbc.driver.DmDriver {
    public static DmDriver driver = new DmDriver();

    static {
        try {
            // Registering in the static block means loading this class with Class.forName is
            // enough to make it available to DriverManager.
            DriverManager.registerDriver(driver);
        } catch(Exception e) {
            DBError.throwRuntimeException("Can not load Driver class com.melnelor.dm.jdbc.driver.DmDriver");
        }
    }

    @Override
    public Connection connect(String jdbcUrl, Properties driverInfo) {
        // jdbc:ddm: is treated as an alias of jdbc:dm:
        if (jdbcUrl.startsWith("jdbc:ddm:")) {
            jdbcUrl = jdbcUrl.substring("jdbc:ddm:".length());
            jdbcUrl = "jdbc:dm:" + jdbcUrl;
        }
        Connection conn = super.connect(jdbcUrl, driverInfo);
        String defaultSchema = null;
        if (driverInfo != null && driverInfo.containsKey("schema")) {
            defaultSchema = driverInfo.getProperty("schema");
        } else if (jdbcUrl.contains("schema=")) {
            // For ...?schema=TEST&x=1, the text after schema= is TEST&x=1, and cutting at the
            // first & leaves TEST.
            defaultSchema = jdbcUrl.split("schema=", -1)[1].split("&")[0];
        } else if (jdbcUrl.contains("currentSchema=")) {
            defaultSchema = jdbcUrl.split("currentSchema=", -1)[1].split("&")[0];
        }
        if (conn != null && conn instanceof DmdbConnection) {
            if (defaultSchema != null && defaultSchema.length() > 0) {
                DmdbConnection dmconn = (DmdbConnection)conn;
                dmconn.setSchema(defaultSchema);
            }
        }
        return conn;
    }
}
