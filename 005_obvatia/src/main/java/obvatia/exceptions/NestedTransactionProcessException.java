package obvatia.exceptions;

/**
 * Thrown when the work done in a nested transaction fails.
 */
public class NestedTransactionProcessException extends ServerArchipelException {

	public NestedTransactionProcessException() {
		super();
	}

	public NestedTransactionProcessException(String message) {
		super(message);
	}

	public NestedTransactionProcessException(Throwable cause) {
		super(cause == null ? "" : cause.getMessage(), cause);
	}

	public NestedTransactionProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
