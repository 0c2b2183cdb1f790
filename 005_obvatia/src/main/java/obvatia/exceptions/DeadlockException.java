package obvatia.exceptions;

/**
 * Thrown when the database reports a deadlock.
 */
public class DeadlockException extends ServerArchipelException {

	/**
	 * This keeps both the message and the database's original message, along with the cause.
	 */
	public DeadlockException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
