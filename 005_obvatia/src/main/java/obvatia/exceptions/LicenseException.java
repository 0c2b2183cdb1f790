package obvatia.exceptions;

/**
 * Thrown when the licence does not allow the requested connection.
 */
public class LicenseException extends ServerArchipelException {

	/**
	 * Gives one text, used as both the user message and the original message.
	 */
	public LicenseException(String message) {
		super(message);
	}
}
