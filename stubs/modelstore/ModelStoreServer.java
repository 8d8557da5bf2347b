// Stand-in for the model store server: an embedded Teiid engine serving one VDB, ModelStore,
// over the Teiid socket protocol that the model store driver speaks.
package modelstore;

import org.teiid.adminapi.Model;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.transport.SSLConfiguration;
import org.teiid.transport.SocketConfiguration;
import org.teiid.transport.WireProtocol;

public class ModelStoreServer {

    /**
     * Starts the engine on the given port (0 takes a free one: getPort(0) says which). A keystore
     * path and password turn on 1-way SSL, so that mms:// connections work; null leaves plain mm://.
     */
    public static EmbeddedServer start(int port, String keystore, String keystorePassword) throws Exception {
        SocketConfiguration socket = new SocketConfiguration();
        socket.setBindAddress("localhost");
        socket.setProtocol(WireProtocol.teiid);
        socket.setPortNumber(port);
        if (keystore != null) {
            SSLConfiguration ssl = new SSLConfiguration();
            ssl.setMode(SSLConfiguration.ENABLED);
            ssl.setAuthenticationMode(SSLConfiguration.ONEWAY);
            ssl.setKeystoreFilename(keystore);
            ssl.setKeystorePassword(keystorePassword);
            socket.setSSLConfiguration(ssl);
        }
        EmbeddedConfiguration config = new EmbeddedConfiguration();
        config.addTransport(socket);
        EmbeddedServer server = new EmbeddedServer();
        server.start(config);

        ModelMetaData model = new ModelMetaData();
        model.setName("Catalog");
        model.setModelType(Model.Type.VIRTUAL);
        model.addSourceMetadata("DDL", "CREATE VIEW Models (name string, type string) AS "
                + "SELECT 'Customer', 'physical' UNION ALL SELECT 'CustomerView', 'logical' "
                + "UNION ALL SELECT 'Orders', 'physical'");
        server.deployVDB("ModelStore", model);
        return server;
    }

    /** Args: [port, default 32750] [keystore password, with modelstore.p12 as the keystore]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 32750;
        EmbeddedServer server = args.length > 1
                ? start(port, "modelstore.p12", args[1])
                : start(port, null, null);
        System.out.println("Model store stand-in listening on localhost:" + server.getPort(0)
                + (args.length > 1 ? " (SSL)" : ""));
        // The engine's threads are daemons: keep main alive.
        Thread.currentThread().join();
    }
}
