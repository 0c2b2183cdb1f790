package obvatia.exceptions;

/**
 * Thrown when the work done in a nested transaction fails; unchecked, so it rolls back the nested
 * transaction and passes through methods that declare no exceptions.
 */
public class NestedTransactionProcessException extends RuntimeException {

	public NestedTransactionProcessException() {
		super();
	}

	public NestedTransactionProcessException(String message) {
		super(message);
	}

	public NestedTransactionProcessException(Throwable cause) {
		// Takes the cause's own message rather than its toString. A null cause gives an empty
		// message instead of a NullPointerException.
		super(cause == null ? "" : cause.getMessage(), cause);
	}

	public NestedTransactionProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
