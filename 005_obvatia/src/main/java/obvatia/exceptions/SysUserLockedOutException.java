package obvatia.exceptions;

/**
 * Thrown at login when the system user is locked out.
 */
public class SysUserLockedOutException extends ServerArchipelException {

	/**
	 * The user message is shown, and the original message keeps the technical text.
	 */
	public SysUserLockedOutException(String message, String originalMessage) {
		super(message, originalMessage);
	}
}
