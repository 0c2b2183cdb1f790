package obvatia.rmi.log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the sockets that RMI opens from this JVM to the application server. The one instance is
 * installed as the JVM's RMI socket factory when it is created, unless another factory is set
 * already; sockets are made by the default factory.
 */
public final class ClientSocketLogger extends RMISocketFactory {

    private static final Logger log = LogManager.getLogger();

    private static ClientSocketLogger instance;

    /**
     * Sockets come from the JVM default factory, so installing this class changes logging only.
     */
    private final RMISocketFactory defaultFactory = RMISocketFactory.getDefaultSocketFactory();

    /**
     * Volatile, so stopLogging from any thread affects sockets created afterwards.
     */
    private volatile boolean logging = true;

    private ClientSocketLogger() {
    }

    public static synchronized ClientSocketLogger getInstance() {
        if (instance == null) {
            instance = new ClientSocketLogger();
            // An existing factory is left in place. In that case RMI does not use this instance.
            if (RMISocketFactory.getSocketFactory() == null) {
                try {
                    RMISocketFactory.setSocketFactory(instance);
                } catch (IOException e) {
                    // setSocketFactory throws IOException when a factory is already set. The
                    // failure is only logged, and the instance is still returned.
                    log.warn("Cannot install the RMI client socket logger", e);
                }
            }
        }
        return instance;
    }

    public void stopLogging() {
        logging = false;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = defaultFactory.createSocket(host, port);
        if (logging) {
            // The local port identifies this end of the connection.
            log.info("RMI socket opened to " + host + ":" + port + " from local port " + socket.getLocalPort());
        }
        return socket;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return defaultFactory.createServerSocket(port);
    }
}
