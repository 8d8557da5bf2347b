/*
 * Tests the model store driver end to end against an embedded Teiid server started once for the
 * class. Connections go through DriverManager with both URL forms: the external one carries host,
 * port and VDB, and the internal one reads the port from a conf file. The metadata checks confirm
 * that only the renamed fields differ from Teiid's. The last tests cover URL rejection, property
 * listing and how ModelStoreUrlParser turns SSL settings into org.teiid.ssl system properties.
 */
package com.pb.spectrum.modelstore.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teiid.runtime.EmbeddedServer;

import modelstore.ModelStoreServer;

class ModelStoreDriverTest {

    private static EmbeddedServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        server = ModelStoreServer.start(0, null, null);
        // The actual port of the first transport, used to build every URL below.
        port = server.getPort(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static String firstColumn(Connection connection, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rows = connection.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        // Values joined by commas in row order, e.g. three rows give
        // "Customer,CustomerView,Orders"; no rows give an empty string.
        return String.join(",", values);
    }

    @Test
    void externalUrlQueriesTheServerAndReportsModelStoreMetadata() throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:spectrum://localhost:" + port + "/ModelStore", new Properties())) {
            assertEquals("Customer,CustomerView,Orders",
                    firstColumn(connection, "SELECT name FROM Models ORDER BY name"));

            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals(ModelStoreDriverInfo.DRIVER_NAME, metaData.getDriverName());
            assertEquals(ModelStoreDriverInfo.DRIVER_VERSION, metaData.getDriverVersion());
            assertEquals(ModelStoreDriverInfo.DATABASE_PRODUCT_NAME, metaData.getDatabaseProductName());
            assertEquals(ModelStoreDriverInfo.DATABASE_MAJOR_VERSION, metaData.getDatabaseMajorVersion());
            assertEquals(ModelStoreDriverInfo.DATABASE_MINOR_VERSION, metaData.getDatabaseMinorVersion());
            // Everything else is Teiid's.
            assertEquals("jdbc:teiid:ModelStore@mm://localhost:" + port, metaData.getURL());
        }
    }

    @Test
    void internalUrlTakesPortFromConfFileAndHostFromProperty(@TempDir Path confDir) throws Exception {
        Files.writeString(confDir.resolve("spectrum-container.properties"),
                "spectrum.metadata.jdbc.port=" + port + "\n");
        // Points the driver at the temp conf dir; the finally block clears it so later tests in
        // the same JVM don't read this file.
        System.setProperty("g1.server.conf.dir", confDir.toString());
        Properties info = new Properties();
        info.setProperty("host", "localhost");
        try (Connection connection = DriverManager.getConnection("jdbc:spectrum:ModelStore", info)) {
            assertEquals("42", firstColumn(connection, "SELECT 6*7"));
        } finally {
            System.clearProperty("g1.server.conf.dir");
        }
    }

    @Test
    void rejectedUrlFailsAndAcceptedUrlListsTeiidProperties() throws SQLException {
        // A URL with neither port nor VDB is refused with this exact message.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:spectrum://localhost", new Properties()));
        assertEquals("Unable to connect, bad URL", e.getMessage());

        String url = "jdbc:spectrum://localhost:" + port + "/ModelStore";
        // getPropertyInfo on an accepted URL includes Teiid's connection properties,
        // ApplicationName among them.
        assertTrue(Arrays.stream(DriverManager.getDriver(url).getPropertyInfo(url, new Properties()))
                .anyMatch(property -> property.name.equals("ApplicationName")));
    }

    @Test
    void sslEnabledInAnyCaseSwitchesToMmsAndSetsDecryptedSslProperties() {
        Properties info = new Properties();
        // Surrounding spaces and upper case still count as enabled, and the property names below
        // mix cases, yet all are picked up.
        info.setProperty("SSLEnabled", " TRUE ");
        info.setProperty("truststore", "trust.p12");
        // "trustSecret" encrypted with ColumnEncryptor's key
        info.setProperty("TrustStorePassword", "HKEeraX0L3cSHhdRqNORgO==");
        info.setProperty("keystorepassword", "plainSecret");
        try {
            assertEquals("jdbc:teiid:Sales@mms://db.example:31000",
                    new ModelStoreUrlParser("jdbc:spectrum://db.example:31000/Sales", info).parse());
            assertEquals("trust.p12", System.getProperty("org.teiid.ssl.trustStore"));
            assertEquals("trustSecret", System.getProperty("org.teiid.ssl.trustStorePassword"));
            // The encrypted trust store password comes out decrypted, the plain key store password
            // comes out unchanged, and trustAll is set to false though no property asked for it.
            assertEquals("plainSecret", System.getProperty("org.teiid.ssl.keyStorePassword"));
            assertEquals("false", System.getProperty("org.teiid.ssl.trustAll"));
        } finally {
            // parse writes JVM-wide system properties, so every org.teiid.ssl entry is removed to
            // keep other tests from connecting with these settings.
            System.getProperties().keySet().removeIf(key -> key.toString().startsWith("org.teiid.ssl."));
        }
    }
}
