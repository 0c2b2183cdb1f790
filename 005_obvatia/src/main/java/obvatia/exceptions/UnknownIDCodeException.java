package obvatia.exceptions;

/**
 * Thrown when a scanned ID code is not known.
 */
public class UnknownIDCodeException extends ServerArchipelException {

	/**
	 * One text serves as both the user message and the original message.
	 */
	public UnknownIDCodeException(String message) {
		super(message);
	}
}
