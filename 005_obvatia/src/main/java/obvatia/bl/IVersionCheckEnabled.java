package obvatia.bl;

import obvatia.exceptions.ServerArchipelException;

/**
 * A client application whose version is checked against the application server when it connects.
 */
public interface IVersionCheckEnabled {

	/**
	 * Reads the client's versions and checks them against the server's.
	 */
	void fillAndCheckVersion() throws ServerArchipelException;

	/**
	 * Reports an exception to the user of the client.
	 *
	 * @param logOnly only log the exception, without showing it
	 * @param exitOnFinally end the client after reporting it
	 */
	void handleException(Exception e, boolean logOnly, boolean exitOnFinally);
}
