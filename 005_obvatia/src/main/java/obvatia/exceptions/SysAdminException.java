package obvatia.exceptions;

/**
 * Thrown when an action needs a system administrator.
 */
public class SysAdminException extends ServerArchipelException {

	/**
	 * One text serves as both the user message and the original message.
	 */
	public SysAdminException(String message) {
		super(message);
	}
}
