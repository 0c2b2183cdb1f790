package obvatia.exceptions;

/**
 * Thrown when a database sequence does not exist.
 */
public class SequenceNotFound extends ServerArchipelException {

	/**
	 * The original message holds the technical text, and the message holds the user text.
	 */
	public SequenceNotFound(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
