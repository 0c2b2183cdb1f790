package obvatia.exceptions;

/**
 * Thrown when a unique constraint of the database is violated.
 */
public class UniqueConstrainedException extends ServerArchipelException {

	public UniqueConstrainedException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	/**
	 * Keeps the database failure as cause, besides the user text and the technical original
	 * message.
	 */
	public UniqueConstrainedException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
