package obvatia.exceptions;

/**
 * Thrown when the next value of a database sequence cannot be read.
 */
public class SeqNextValFailure extends ServerArchipelException {

	/**
	 * The user message and the technical original message are kept separately.
	 */
	public SeqNextValFailure(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
