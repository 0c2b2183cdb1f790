package obvatia.exceptions;

/**
 * Thrown when a licence file was already loaded.
 */
public class DuplicateLicenseException extends ServerArchipelException {

	/**
	 * This carries only a message, with no cause attached.
	 */
	public DuplicateLicenseException(String message) {
		super(message);
	}
}
