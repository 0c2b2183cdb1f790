/*
 * Holds the ExecutorService that runs a resumable method together with the RemoteInvocation it
 * runs. Both are set once in the constructor and returned as given, without null checks.
 */
package obvatia.proxy;

import java.util.concurrent.ExecutorService;

/**
 * The executor running one resumable processing method, with the invocation it runs.
 */
public class DTOResumableMethodExecutor {

    private final ExecutorService executorService;

    private final RemoteInvocation remoteInvocation;

    public DTOResumableMethodExecutor(ExecutorService executorService, RemoteInvocation remoteInvocation) {
        this.executorService = executorService;
        this.remoteInvocation = remoteInvocation;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public RemoteInvocation getRemoteInvocation() {
        return remoteInvocation;
    }
}
