package obvatia.exceptions;

/**
 * Thrown when a delivery point already exists for the client.
 */
public class DelPointAlreadyExistsException extends ServerArchipelException {

	/**
	 * This keeps both the message and the original message, along with the cause.
	 */
	public DelPointAlreadyExistsException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
