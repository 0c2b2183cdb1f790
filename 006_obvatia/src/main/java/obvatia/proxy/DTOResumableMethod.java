package obvatia.proxy;

import java.util.concurrent.Future;

/**
 * A resumable processing method running on the server: the identifier of its callback object and
 * the promise of its result, which a repeated invocation (after a client reconnect) waits for.
 */
public class DTOResumableMethod {

    private final String callbackObjectIdentifier;

    /**
     * A repeated invocation waits on this same future, so the method runs once and its result is
     * shared; get() blocks until it ends.
     */
    private final Future<RemoteInvocationResult> remoteInvocationResultPromise;

    public DTOResumableMethod(String callbackObjectIdentifier, Future<RemoteInvocationResult> remoteInvocationResultPromise) {
        this.callbackObjectIdentifier = callbackObjectIdentifier;
        this.remoteInvocationResultPromise = remoteInvocationResultPromise;
    }

    public String getCallbackObjectIdentifier() {
        return callbackObjectIdentifier;
    }

    public Future<RemoteInvocationResult> getRemoteInvocationResultPromise() {
        return remoteInvocationResultPromise;
    }
}
