package obvatia.proxy;

/**
 * Client side sender of remote invocations, used by the manager proxies ({@link RemoteBridgeProxy}).
 */
public interface IRemoteBridgeClientInvoker {

    /**
     * RemoteBridgeProxy calls recreate on the result to return the server's value or throw its
     * exception.
     */
    RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception;
}
