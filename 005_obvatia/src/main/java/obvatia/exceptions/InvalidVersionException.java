package obvatia.exceptions;

/**
 * Thrown when the versions of client, server, database or libraries do not match.
 */
public class InvalidVersionException extends ServerArchipelException {

	public InvalidVersionException(String message) {
		super(message);
	}

	/**
	 * This keeps the underlying failure as the cause.
	 */
	public InvalidVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
