package obvatia.exceptions;

/**
 * Thrown when no connection to the database can be had.
 */
public class NoDatabaseConnectionException extends ServerArchipelException {

	/**
	 * The message is shown to the user. The original message carries the technical text.
	 */
	public NoDatabaseConnectionException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
