/*
 * JDBC driver for jdbc:spectrum: URLs that turns each URL into a Teiid URL with
 * ModelStoreUrlParser, opens the connection through one shared TeiidDriver and wraps the result in
 * a ModelStoreConnection. Loading the class registers a single instance with DriverManager.
 * Version, compliance, property-info and logger queries are passed straight to the Teiid driver.
 */
package com.pb.spectrum.modelstore.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import org.teiid.jdbc.TeiidDriver;

@SuppressWarnings("JdbcDriverImplementationInspection")
public class ModelStoreDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:spectrum:";
    private static final TeiidDriver teiidDriver = new TeiidDriver();
    private static final ModelStoreDriver INSTANCE = new ModelStoreDriver();

    static {
        try {
        	DriverManager.registerDriver(INSTANCE);
        } catch (SQLException e) {
        	// Ignore
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String teiidUrl = parseAndConvertUrl(url, info);
        // The parser yields null for a URL without the jdbc:spectrum: prefix, for a malformed
        // external URL, and for a built Teiid URL that fails validation.
        if (teiidUrl == null) {
            throw new SQLException("Unable to connect, bad URL");
        }
        return new ModelStoreConnection(teiidDriver.connect(teiidUrl, info));
    }

    private String parseAndConvertUrl(String url, Properties info) throws SQLException {
        ModelStoreUrlParser parser = new ModelStoreUrlParser(url, info);
        return parser.parse();
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Only the prefix is checked, so a prefixed URL that later fails parsing is still accepted
        // here and rejected by connect.
        return url.startsWith(URL_PREFIX);
    }

    @Override
    public int getMajorVersion() {
        return teiidDriver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return teiidDriver.getMinorVersion();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return teiidDriver.getPropertyInfo(parseAndConvertUrl(url, info), info);
    }

    @Override
    public boolean jdbcCompliant() {
        return teiidDriver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() {
        return teiidDriver.getParentLogger();
    }
}
