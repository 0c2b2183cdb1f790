package obvatia.proxy;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection steps shared by the desktop proxy and the web client proxies.
 */
public final class ProxyAppServerCommon {

    private static final Logger log = LogManager.getLogger();

    /** Name under which the application server binds its remote bridge. */
    public static final String REMOTE_BRIDGE_NAME = "RemoteBridge";

    /**
     * The JDK's JNDI provider over an RMI registry. It is named as a string, so the code has no
     * compile-time dependency on the class.
     */
    private static final String RMI_CONTEXT_FACTORY = "com.sun.jndi.rmi.registry.RegistryContextFactory";

    private ProxyAppServerCommon() {
    }

    /**
     * Looks up the remote bridge of the application server whose RMI registry listens at
     * serverName:portNumber, either straight in the RMI registry or through a JNDI context over
     * that registry. Any failure, including a server that does not answer, is a NamingException,
     * so the caller goes on with the next server.
     */
    public static IRemoteBridge retrieveRemoteBridge(boolean useRMIRegistry, String serverName, int portNumber)
            throws NamingException {
        log.debug("Looking up " + REMOTE_BRIDGE_NAME + " at " + serverName + ":" + portNumber
                + (useRMIRegistry ? " in the RMI registry" : " through JNDI"));
        try {
            if (useRMIRegistry) {
                // getRegistry does not contact the server. A server that is down first fails at
                // lookup, with a RemoteException.
                Registry registry = LocateRegistry.getRegistry(serverName, portNumber);
                // If another type is bound under the name, the cast throws ClassCastException,
                // which is wrapped below.
                return (IRemoteBridge) registry.lookup(REMOTE_BRIDGE_NAME);
            }

            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, RMI_CONTEXT_FACTORY);
            env.put(Context.PROVIDER_URL, "rmi://" + serverName + ":" + portNumber);
            Context context = new InitialContext(env);
            try {
                return (IRemoteBridge) context.lookup(REMOTE_BRIDGE_NAME);
            } finally {
                // Closed in finally, so the context is released whether the lookup succeeds or
                // throws.
                context.close();
            }
        } catch (RemoteException | NotBoundException | ClassCastException e) {
            NamingException ne = new NamingException("Cannot find " + REMOTE_BRIDGE_NAME + " at " + serverName + ":" + portNumber);
            // Keeps the underlying RMI error for the log.
            ne.setRootCause(e);
            throw ne;
        }
    }
}
