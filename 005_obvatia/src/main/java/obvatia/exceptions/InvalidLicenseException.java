package obvatia.exceptions;

/**
 * Thrown when a licence file is not valid.
 */
public class InvalidLicenseException extends ServerArchipelException {

	/**
	 * This carries only a message, with no cause attached.
	 */
	public InvalidLicenseException(String message) {
		super(message);
	}
}
