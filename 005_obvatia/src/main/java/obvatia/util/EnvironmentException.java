package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when a client reconnects to a server of another environment (another database) than
 * the one it started with.
 */
public class EnvironmentException extends ServerArchipelException {

	/**
	 * Callers that catch ServerArchipelException also catch this one, since it extends it.
	 */
	public EnvironmentException(String message) {
		super(message);
	}
}
