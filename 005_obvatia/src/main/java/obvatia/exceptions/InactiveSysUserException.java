package obvatia.exceptions;

/**
 * Thrown at login when the system user is not active.
 */
public class InactiveSysUserException extends ServerArchipelException {

	/**
	 * There is no message here. Callers tell this case apart by the exception type.
	 */
	public InactiveSysUserException() {
		super();
	}

	public InactiveSysUserException(String message) {
		super(message);
	}
}
