package obvatia.proxy.log;

import obvatia.proxy.RemoteInvocation;

/**
 * Records the remote calls made through the manager proxies.
 */
public interface IRemoteBridgeProxyLogger {

    /**
     * One entry per call, with the call's duration in milliseconds and the Throwable it failed
     * with.
     */
    void logInvocation(RemoteInvocation invocation, long durationMillis, Throwable failure);

    void close();
}
