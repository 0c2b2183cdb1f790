package obvatia.exceptions;

/**
 * A failure that is reported to the user as a warning.
 */
public class WarningException extends ServerArchipelException {

	public WarningException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	public WarningException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
