package obvatia.exceptions;

/**
 * Thrown when a resource is locked by another process.
 */
public class ResourceBusyException extends ServerArchipelException {

	/**
	 * Keeps the lock failure as cause, besides the user text and the technical text.
	 */
	public ResourceBusyException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
