/*
 * Contract for the application server: dispatching remote invocations, handing out target objects,
 * tracking a shutdown time and shutting down. The two getTarget overloads differ only in whether a
 * Session is passed.
 */
package obvatia.bl.session;

import java.sql.Timestamp;
import javax.naming.NamingException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;

public interface IAppServer {

	void checkResumableMethodExecutorsState();

	Timestamp getServerShutDownTime();

	Timestamp getServerShutDownTimeObject();

	<T> T getTarget(Class<T> targetClass);

	<T> T getTarget(Class<T> targetClass, Session session);

	/**
	 * Declared to throw Exception, so callers must treat any failure of the invoked call as a
	 * checked exception.
	 */
	RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception;

	String retrieveCallbackObjectIdentifierForResumableProcessingMethod(RemoteInvocation remoteInvocation);

	void setServerShutDownTime(Timestamp serverShutDownTime);

	void setToFailedProcessesInProgress() throws ServerArchipelException;

	void shutDown() throws NamingException, ServerArchipelException;

	void storeFixedInfoPredefinedReport() throws ServerArchipelException;
}
