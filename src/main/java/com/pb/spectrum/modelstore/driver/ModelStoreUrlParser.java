package com.pb.spectrum.modelstore.driver;

import com.g1.cdq.util.security.ColumnEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.teiid.jdbc.JDBCURL;

public class ModelStoreUrlParser {
    private static final String URL_PREFIX = "jdbc:spectrum:";
    private static final String URL_PROPERTY_SEPARATOR = ":";
    private static final String TEIID_URL_PREFIX = "jdbc:teiid:";
    private static final String TEIID_JDBC_PROTOCOL = "@mm://";
    private static final String TEIID_JDBC_PROTOCOL_SSL = "@mms://";
    private static final String METADATA_CONF_FILE = "spectrum-container.properties";
    /**
     * Used when the properties file is missing or unreadable, or lacks METADATA_PORT_PROPERTY.
     */
    private static final String DEFAULT_PORT = "32750";
    private static final String METADATA_PORT_PROPERTY = "spectrum.metadata.jdbc.port";
    private static final String HOST = "host";
    private static final String LOCALHOST = "localhost";

    // Properties
    private static final String SSL_ENABLED = "sslenabled";
    private static final String TRUST_STORE = "truststore";
    private static final String TRUST_STORE_PASSWORD = "truststorepassword";
    private static final String KEY_STORE = "keystore";
    private static final String KEY_STORE_PASSWORD = "keystorepassword";
    private static final String KEY_STORE_TYPE = "keystoretype";
    private static final String TRUST_ALL_HOSTS = "trustallhosts";
    private static final String CHECK_EXPIRED = "true";

    private String url;
    private Properties info;
    private String host;
    private String port;
    private String vdsName;

    // Transport Layer Security for JDBC client. These properties will
    // be used by Teiid client (org.teiid.jdbc)
    private static final List<String> teiidClientSSLProperties = Arrays.asList(
            "org.teiid.ssl.trustStore",
            "org.teiid.ssl.trustStorePassword",
            "org.teiid.ssl.keyStore",
            "org.teiid.ssl.keyStorePassword",
            "org.teiid.ssl.keyStoreType",
            "org.teiid.ssl.trustAll",
            "org.teiid.ssl.checkExpired"
    );

    public ModelStoreUrlParser(String url, Properties info) {
        this.url = url;
        this.info = info;
    }

    public enum UrlType {
        INTERNAL_CLIENT, // jdbc:spectrum:vdsName
        EXTERNAL_CLIENT, // jdbc:spectrum://host:port/vdsName
        NONE
    }

    /**
     * A URL of type NONE yields null, which the driver reports as a bad URL.
     */
    public String parse() {
        UrlType type = getUrlType();
        if (type == UrlType.INTERNAL_CLIENT) {
            return parseInternalUrl();
        } else if (type == UrlType.EXTERNAL_CLIENT) {
            return parseExternalUrl();
        }
        return null;
    }

    public UrlType getUrlType() {
        if (url.startsWith(URL_PREFIX)) {
            String sub = url.substring(URL_PREFIX.length(), url.length());
            if (sub.contains(URL_PROPERTY_SEPARATOR)) {
                return UrlType.EXTERNAL_CLIENT;
            } else {
                return UrlType.INTERNAL_CLIENT;
            }
        } else {
            return UrlType.NONE;
        }
    }

    public String parseInternalUrl() {
        StringBuilder token = new StringBuilder();
        int pos = URL_PREFIX.length();
        // The VDS name is everything up to the first ':', ';' or '/', so "jdbc:spectrum:sales;x=1"
        // gives "sales".
        nextToken(url, pos, token);
        vdsName = token.toString();

        Properties systemProperties = System.getProperties();
        // If g1.server.conf.dir is unset, confDir is null and File then resolves the name against
        // the working directory alone.
        String confDir = systemProperties.getProperty("g1.server.conf.dir");
        File configFile = new File(confDir, METADATA_CONF_FILE);
        FileInputStream configFileInputStream = null;

        try {
            configFileInputStream = new FileInputStream(configFile);
            Properties properties = new Properties();
            properties.load(configFileInputStream);

            // Any IOException from opening or loading the file falls back to DEFAULT_PORT in the
            // catch below.
            port = properties.getProperty(METADATA_PORT_PROPERTY, DEFAULT_PORT);
        } catch (IOException e) {
            port = DEFAULT_PORT;
        } finally {
            try {
                if (configFileInputStream != null) {
                    configFileInputStream.close();
                }
            } catch (IOException e) {
                // A failure while closing also resets port to the default, replacing any value
                // already read from the file.
                port = DEFAULT_PORT;
            }
        }

        // The host comes from the "host" entry of the connection properties; an absent or empty
        // value becomes localhost.
        host = info.getProperty(HOST);
        host = (null != host && !host.isEmpty())
                ? host
                : LOCALHOST;

        return createTeiidUrl(vdsName, host, port);
    }

    public String parseExternalUrl() {
        StringBuilder token = new StringBuilder();
        int pos = URL_PREFIX.length();

        pos = nextToken(url, pos, token);
        if (token.length() > 0) {
            // the host must directly follow a separator such as "//"
            return null;
        }

        // host
        pos = nextToken(url, pos, token);
        // The host token "h" ends at ':', leaving pos just after that colon.
        host = token.toString();
        if (host == null || host.length() == 0) {
            // invalid host
            return null;
        }

        // port
        if (url.charAt(pos - 1) == URL_PROPERTY_SEPARATOR.charAt(0) && pos < url.length()) {
            // This runs only when the host ended at ':' and text remains; here the port token "1"
            // ends at '/'.
            pos = nextToken(url, pos, token);
            try {
                port = token.toString();
            } catch (NumberFormatException e) {
                // Invalid port
                return null;
            }
        }

        // The VDS name must follow a '/' delimiter; in the example the token "v" runs to the end
        // of the URL or the next ':', ';' or '/'.
        if (url.charAt(pos - 1) == '/' && pos < url.length()) {
            pos = nextToken(url, pos, token);
            vdsName = token.toString();
            if (vdsName == null) {
                return null;
            }
            return createTeiidUrl(vdsName, host, port);
        } else {
            // Error: We were expecting to see the vds!
            return null;
        }
    }

    /**
     * Clears token, appends characters from pos until ':', ';' or '/', and returns the index just
     * past that delimiter, treating "//" as one delimiter; with no delimiter it returns
     * url.length(). Callers test url.charAt(pos - 1) to learn which delimiter ended the token.
     */
    private static int nextToken(final String url,
            int pos,
            final StringBuilder token) {
        token.setLength(0);
        boolean inQuote = false;

        while (pos < url.length()) {
            char ch = url.charAt(pos++);

            if (!inQuote) {
                if (ch == URL_PROPERTY_SEPARATOR.charAt(0) || ch == ';') {
                    return pos;
                } else if (ch == '/') {
                    if (pos < url.length() && url.charAt(pos) == '/') {
                        // skip another /
                        pos++;
                    }
                    return pos;
                }
            }

            token.append(ch);
        }

        return pos;
    }

    /**
     * Creates a teiid driver URL from the model store info.
     * No url parameters are used to pass the trust/key store information for SSL. These parameters
     * are pushed via System properties into the Teiid client driver, which looks into System
     * properties for them.
     * Result: jdbc:teiid:VDSNAME@mm://host:port, or jdbc:teiid:VDSNAME@mms://host:port with SSL
     * @param vds
     * @param host
     * @param port
     * @return the teiid URL, or null if it is not valid
     */
    private String createTeiidUrl(String vds, String host, String port) {
        // Treat to use case insensitive map as the properties passed from all
        // of the databases can be in any case
        Map propertiesMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        // Copying into a TreeMap ordered by CASE_INSENSITIVE_ORDER lets "SSLEnabled" and
        // "sslenabled" match the same lookup key.
        propertiesMap.putAll(info);

        String protocol = TEIID_JDBC_PROTOCOL;
        // Only a value equal to "true" after trimming, ignoring case, turns on SSL; any other
        // value keeps the plain protocol.
        if (propertiesMap.get(SSL_ENABLED) != null && propertiesMap.get(SSL_ENABLED).toString().trim().equalsIgnoreCase("true")) {
            protocol = TEIID_JDBC_PROTOCOL_SSL;
            addSSLInfoToSystemProperties(propertiesMap);
        }

        String teiidUrl = TEIID_URL_PREFIX + vds + protocol + host + ":" + port;

        // Validate the teiid url
        if (JDBCURL.acceptsUrl(teiidUrl) != null) {
            // A non-null result from JDBCURL.acceptsUrl is taken as a valid URL; otherwise the
            // method returns null.
            return teiidUrl;
        }

        return null;
    }

    /**
     * Clears all Teiid SSL keys first because System properties are shared across the JVM, so
     * values set for an earlier connection would otherwise carry over. Each store setting is then
     * set only when present, and passwords go through decryptPassword before being stored.
     */
    private void addSSLInfoToSystemProperties(Map propertiesMap) {
        // Clean up the Teiid driver SSL system properties
        teiidClientSSLProperties.forEach(propertyKey -> System.clearProperty(propertyKey));

        if (propertiesMap.get(TRUST_STORE) != null) {
            System.setProperty("org.teiid.ssl.trustStore", String.valueOf(propertiesMap.get(TRUST_STORE)));
        }
        if (propertiesMap.get(TRUST_STORE_PASSWORD) != null) {
            System.setProperty("org.teiid.ssl.trustStorePassword", decryptPassword(String.valueOf(propertiesMap.get(TRUST_STORE_PASSWORD))));
        }
        if (propertiesMap.get(KEY_STORE) != null) {
            System.setProperty("org.teiid.ssl.keyStore", String.valueOf(propertiesMap.get(KEY_STORE)));
        }
        if (propertiesMap.get(KEY_STORE_PASSWORD) != null) {
            System.setProperty("org.teiid.ssl.keyStorePassword", decryptPassword(String.valueOf(propertiesMap.get(KEY_STORE_PASSWORD))));
        }
        if (propertiesMap.get(KEY_STORE_TYPE) != null) {
            System.setProperty("org.teiid.ssl.keyStoreType", String.valueOf(propertiesMap.get(KEY_STORE_TYPE)));
        }
        // When trustallhosts is absent, trust-all is set to "false".
        System.setProperty("org.teiid.ssl.trustAll", String.valueOf(propertiesMap.getOrDefault(TRUST_ALL_HOSTS, "false")));
        System.setProperty("org.teiid.ssl.checkExpired", String.valueOf(propertiesMap.getOrDefault(CHECK_EXPIRED, CHECK_EXPIRED)));
    }

    /**
     * Decrypts the password, returning it unchanged if decryption fails
     * @param encryptedPassword
     * @return the decrypted password, or the given one
     */
    private String decryptPassword(String encryptedPassword) {
        // Any exception, including one thrown while getting the encryptor, falls back to the given
        // string.
        try {
            return ColumnEncryptor.getInstance().decrypt(encryptedPassword);
        } catch (Exception e) {
            return encryptedPassword;
        }
    }
}
