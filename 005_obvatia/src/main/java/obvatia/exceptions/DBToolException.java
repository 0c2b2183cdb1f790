package obvatia.exceptions;

/**
 * Thrown when a database update step fails.
 */
public class DBToolException extends ServerArchipelException {

	public DBToolException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
