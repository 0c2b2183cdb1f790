package obvatia.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The one remote object the application server binds in the RMI registry (as "RemoteBridge").
 * Clients call manager methods by name through {@link #invoke(RemoteInvocation)}.
 */
public interface IRemoteBridge extends Remote {

    /**
     * Runs the invocation on the server's manager for the invocation's target interface.
     * An exception thrown by the manager comes back inside the result.
     */
    RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception;

    /**
     * For a resumable processing method still known to the server, the identifier of the callback
     * object of the earlier, equal invocation; null otherwise.
     */
    String retrieveCallbackObjectIdentifierForResumableProcessingMethod(RemoteInvocation remoteInvocation) throws RemoteException;
}
