package obvatia.exceptions;

/**
 * Thrown when a row that must exist is not found.
 */
public class NoDataFoundException extends ServerArchipelException {

	public NoDataFoundException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	/**
	 * Keeps the underlying failure as cause, besides the user text and the technical text.
	 */
	public NoDataFoundException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
