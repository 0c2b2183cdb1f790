/*
 * Each handler serves one manager interface for one session, so every invocation it builds carries
 * the same target interface, session identifier and dialog access rights, all fixed at
 * construction. Each call is timed and, when a logger is present, recorded together with how it
 * ended.
 */
package obvatia.proxy;

import obvatia.proxy.log.IRemoteBridgeProxyLogger;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler behind a manager proxy: each call of a manager method becomes a
 * {@link RemoteInvocation} sent through the client's invoker to the application server's remote
 * bridge; the server's return value is returned and the server's exception is thrown.
 * Methods of Object are answered locally.
 */
public class RemoteBridgeProxy implements InvocationHandler, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger();

    /**
     * The interface the proxy was made for, sent as the invocation's target; RemoteInvocation
     * records the called method's own declaring interface separately.
     */
    private final Class<?> mgrClass;

    private final IRemoteBridgeClientInvoker invoker;

    private final String sessionUUID;

    /**
     * Transient, so a handler restored from serialization has no logger and the finally block
     * skips logging.
     */
    private final transient IRemoteBridgeProxyLogger remoteBridgeProxyLogger;

    private final DialogsAccessRightsDetails dialogsAccessRightsDetails;

    public RemoteBridgeProxy(Class<?> mgrClass, IRemoteBridgeClientInvoker invoker, String sessionUUID,
            IRemoteBridgeProxyLogger remoteBridgeProxyLogger, DialogsAccessRightsDetails dialogsAccessRightsDetails) {
        this.mgrClass = mgrClass;
        this.invoker = invoker;
        this.sessionUUID = sessionUUID;
        this.remoteBridgeProxyLogger = remoteBridgeProxyLogger;
        this.dialogsAccessRightsDetails = dialogsAccessRightsDetails;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods are not sent to the server; java.lang.reflect.Proxy routes only equals,
        // hashCode and toString of Object to the handler.
        if (method.getDeclaringClass() == Object.class) {
            return invokeObjectMethod(proxy, method, args);
        }

        RemoteInvocation invocation = new RemoteInvocation(mgrClass, method, args, sessionUUID, dialogsAccessRightsDetails);
        long start = System.currentTimeMillis();
        // Stays null on success, so the logger receives null for a call that returned normally.
        Throwable failure = null;
        try {
            // recreate throws the server's exception, which the catch below logs and rethrows
            // unchanged, just as it does for a failure of the transport itself.
            return invoker.invoke(invocation).recreate();
        } catch (Throwable t) {
            failure = t;
            log.debug("Remote call " + invocation + " failed: " + t);
            throw t;
        } finally {
            if (remoteBridgeProxyLogger != null) {
                remoteBridgeProxyLogger.logInvocation(invocation, System.currentTimeMillis() - start, failure);
            }
        }
    }

    private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                // Equal only to a proxy backed by this very handler, so two proxies built over
                // separate handlers for the same manager are not equal.
                return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) == this;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Remote proxy of " + mgrClass.getName() + " [session " + sessionUUID + "]";
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }
}
