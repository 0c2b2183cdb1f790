package obvatia.exceptions;

/**
 * Thrown when the login to the database fails; carries the database error code.
 */
public class DbLoginException extends ServerArchipelException {

	private final int errorCode;

	/**
	 * The database error code is kept separately, so it is available even when the cause is null.
	 */
	public DbLoginException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
