/*
 * Extends the DM data source so that setURL records the schema named by a schema= or
 * currentSchema= URL parameter, and each getConnection call then sets that schema on the new
 * connection. setURL must run first for the schema to apply.
 */
package com.melnelor.dm.jdbc.driver;

import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;

public class DmdbDataSource extends dm.jdbc.driver.DmdbDataSource {

    private static final long serialVersionUID = -6394491374548459842L;

    private String defaultSchema;

    @Override
    public void setURL( String url )
    {
        // The match is case-sensitive, so schema= does not match inside currentSchema=; a URL with
        // only currentSchema=TEST reaches the else branch.
        if (url.contains("schema=")) {
            defaultSchema = url.split("schema=", -1)[1].split("&")[0];
        }
        else if (url.contains("currentSchema=")) {
            defaultSchema = url.split("currentSchema=", -1)[1].split("&")[0];
        }
        super.setURL(url);
    }

    @Override
    public Connection getConnection()
    {
        Connection conn = super.getConnection();
        if (conn != null && conn instanceof DmdbConnection) {
            // A URL ending in schema= yields an empty string, which this length check skips.
            if (defaultSchema != null && defaultSchema.length() > 0) {
                DmdbConnection dmconn = (DmdbConnection)conn;
                dmconn.setSchema(defaultSchema);
            }
        }
        return conn;
    }

    @Override
    public Connection getConnection( String user, String password )
    {
        Connection conn = super.getConnection(user, password);
        if (conn != null && conn instanceof DmdbConnection) {
            if (defaultSchema != null && defaultSchema.length() > 0) {
                DmdbConnection dmconn = (DmdbConnection)conn;
                dmconn.setSchema(defaultSchema);
            }
        }
        return conn;
    }
}
