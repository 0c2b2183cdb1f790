/*
 * Runs a manager interface across a real RMI registry, the way clients reach the application
 * server. A bridge that calls GreetingMgr by reflection is exported and bound under the bridge
 * name, and retrieveRemoteBridge looks it up by RMI or by JNDI. A dynamic proxy turns each
 * interface call into a RemoteInvocation passed to invoke, and returns the result or rethrows the
 * exception inside the RemoteInvocationResult. All tests share the registry and bridge, set up
 * once.
 */
package obvatia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A manager called by name through a remote bridge bound in a real RMI registry, as the clients
 * call the application server.
 */
class RemoteBridgeTest {

    public interface IGreetingMgr {
        String greet(String name) throws IOException;
    }

    /** The manager the bridge runs the calls on. */
    static class GreetingMgr implements IGreetingMgr {
        @Override
        public String greet(String name) throws IOException {
            // An empty name throws a checked exception of a specific subtype, so the tests can see
            // that the exact type and message cross the bridge.
            if (name.isEmpty()) {
                throw new FileNotFoundException("no name");
            }
            return "Hello " + name;
        }
    }

    /** Runs each invocation on the manager, the way the server's bridge does. */
    static class Bridge implements IRemoteBridge {
        private final Object target = new GreetingMgr();

        @Override
        public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
            try {
                return new RemoteInvocationResult(invocation.getLocalMethod().invoke(target, invocation.getArguments().toArray()));
            } catch (java.lang.reflect.InvocationTargetException e) {
                return new RemoteInvocationResult(e.getCause());
            }
        }

        @Override
        public String retrieveCallbackObjectIdentifierForResumableProcessingMethod(RemoteInvocation invocation) {
            return null;
        }
    }

    private static int port;
    private static Registry registry;
    private static Bridge bridge;

    @BeforeAll
    static void bindBridge() throws Exception {
        // The socket on port 0 is opened and closed only to get a free port number from the
        // system, where the registry is then created.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        registry = LocateRegistry.createRegistry(port);
        bridge = new Bridge();
        // The bridge is exported on an anonymous port and its stub is bound, so calls through the
        // registry reach it over RMI.
        registry.rebind(ProxyAppServerCommon.REMOTE_BRIDGE_NAME, UnicastRemoteObject.exportObject(bridge, 0));
    }

    @AfterAll
    static void unbindBridge() throws Exception {
        // Both the bridge and the registry are unexported with force, so their ports are released
        // after the tests.
        UnicastRemoteObject.unexportObject(bridge, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    private static IGreetingMgr proxyOver(IRemoteBridge remoteBridge) {
        // The method reference adapts the remote bridge to the invoker the proxy takes, so each
        // proxy call ends in the bridge's invoke.
        IRemoteBridgeClientInvoker invoker = remoteBridge::invoke;
        return (IGreetingMgr) Proxy.newProxyInstance(IGreetingMgr.class.getClassLoader(), new Class<?>[] {IGreetingMgr.class},
                new RemoteBridgeProxy(IGreetingMgr.class, invoker, "session-1", null, null));
    }

    @Test
    void callsManagerThroughRegistry() throws Exception {
        // true looks the bridge up in the RMI registry; the next test passes false for JNDI, at
        // the same host and port.
        IGreetingMgr mgr = proxyOver(ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", port));

        assertEquals("Hello Ann", mgr.greet("Ann"));
    }

    @Test
    void callsManagerThroughJndi() throws Exception {
        IGreetingMgr mgr = proxyOver(ProxyAppServerCommon.retrieveRemoteBridge(false, "localhost", port));

        assertEquals("Hello Bob", mgr.greet("Bob"));
    }

    @Test
    void managerExceptionReachesCaller() throws Exception {
        IGreetingMgr mgr = proxyOver(ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", port));

        // The exception thrown in the manager comes out of the proxy call with its type and
        // message unchanged.
        FileNotFoundException ex = assertThrows(FileNotFoundException.class, () -> mgr.greet(""));
        assertEquals("no name", ex.getMessage());
    }

    @Test
    void serverNotAnsweringIsNamingException() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }

        // The port was free when the socket closed, so nothing answers there and the lookup is
        // expected to fail with NamingException.
        assertThrows(NamingException.class, () -> ProxyAppServerCommon.retrieveRemoteBridge(true, "localhost", freePort));
    }

    @Test
    void repeatedCallUnderNewSessionEqualsTheFirst() throws Exception {
        java.lang.reflect.Method greet = IGreetingMgr.class.getMethod("greet", String.class);
        RemoteInvocation first = new RemoteInvocation(IGreetingMgr.class, greet, new Object[] {"Ann"}, "old", null);
        RemoteInvocation again = new RemoteInvocation(IGreetingMgr.class, greet, new Object[] {"Ann"}, "new", null);
        RemoteInvocation other = new RemoteInvocation(IGreetingMgr.class, greet, new Object[] {"Bob"}, "old", null);

        // Invocations that differ only in session ID are equal and hash alike, while other
        // arguments make them unequal, so a call repeated under a new session counts as the same
        // call.
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
        assertNotEquals(first, other);
    }
}
