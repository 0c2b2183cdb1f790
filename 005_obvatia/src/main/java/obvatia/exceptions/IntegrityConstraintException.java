package obvatia.exceptions;

/**
 * Thrown when a change would break an integrity rule of the data.
 */
public class IntegrityConstraintException extends ServerArchipelException {

	/**
	 * This keeps both the message and the original message, with no cause attached.
	 */
	public IntegrityConstraintException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
