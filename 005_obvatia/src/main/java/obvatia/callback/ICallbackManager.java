package obvatia.callback;

import obvatia.exceptions.ServerArchipelException;

/**
 * The application server's register of the callback objects of running processes, as clients
 * reach it to follow a process they started.
 */
public interface ICallbackManager {

	/**
	 * @return the callback object of the running process with that identifier, null when the
	 *         server holds none (not started yet, or ended and removed)
	 */
	CallbackObject getCallbackObject(String identifier) throws ServerArchipelException;

	/**
	 * Asks the process with that identifier to stop.
	 */
	void cancelProcess(String identifier) throws ServerArchipelException;
}
