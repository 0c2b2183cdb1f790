package obvatia.exceptions;

/**
 * Thrown when a period overlaps the period of another record with the same keys.
 */
public class LifeSpanException extends ServerArchipelException {

	/**
	 * Keeps the two texts apart. getMessage falls back to the original message when the user
	 * message is empty.
	 */
	public LifeSpanException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
