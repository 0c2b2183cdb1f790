package obvatia.exceptions;

/**
 * Thrown when a database update step fails.
 */
public class DBToolException extends ServerArchipelException {

	/** return code of the failed step; 0 when none was given */
	private int errorCode;

	public DBToolException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	/**
	 * Passing 0 here cannot be told apart from giving no code.
	 */
	public DBToolException(String message, String originalMessage, int errorCode) {
		super(message, originalMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
