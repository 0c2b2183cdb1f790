package obvatia.exceptions;

/**
 * Thrown when an outside web address cannot be reached.
 */
public class WebAccessibilityException extends ServerArchipelException {

	public WebAccessibilityException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	/**
	 * Keeps the connection failure as cause, besides the user text and the technical text.
	 */
	public WebAccessibilityException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
