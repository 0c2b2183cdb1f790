package obvatia.exceptions;

/**
 * Thrown when a garment is out of service and cannot be processed.
 */
public class OutOfServiceException extends ServerArchipelException {

	/**
	 * The same text serves as user message and original message.
	 */
	public OutOfServiceException(String message) {
		super(message);
	}
}
