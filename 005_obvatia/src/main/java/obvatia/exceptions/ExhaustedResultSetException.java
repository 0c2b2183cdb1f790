package obvatia.exceptions;

/**
 * Thrown when a query that must return a row returns none.
 */
public class ExhaustedResultSetException extends ServerArchipelException {

	public ExhaustedResultSetException(String message) {
		super(message);
	}

	/**
	 * This keeps the underlying failure as the cause.
	 */
	public ExhaustedResultSetException(String message, Throwable cause) {
		super(message, cause);
	}
}
