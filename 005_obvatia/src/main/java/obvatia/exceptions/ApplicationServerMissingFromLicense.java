package obvatia.exceptions;

/**
 * Thrown when the application server is not named in the licence.
 */
public class ApplicationServerMissingFromLicense extends ServerArchipelException {

	/**
	 * This carries only a message, with no cause attached.
	 */
	public ApplicationServerMissingFromLicense(String message) {
		super(message);
	}
}
