package obvatia.exceptions;

/**
 * Thrown at login when the user name, password or access is not valid.
 */
public class InvalidSysUserException extends ServerArchipelException {

	public InvalidSysUserException() {
		super();
	}

	public InvalidSysUserException(String message) {
		super(message);
	}

	/**
	 * This keeps the underlying failure as the cause.
	 */
	public InvalidSysUserException(String message, Throwable cause) {
		super(message, cause);
	}
}
