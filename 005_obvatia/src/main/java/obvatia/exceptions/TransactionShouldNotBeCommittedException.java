package obvatia.exceptions;

/**
 * Thrown inside a nested transaction to make it roll back instead of commit.
 */
public class TransactionShouldNotBeCommittedException extends ServerArchipelException {

	public TransactionShouldNotBeCommittedException() {
		// Both texts are empty. The exception type alone makes the nested transaction roll back.
		super();
	}

	public TransactionShouldNotBeCommittedException(String message, Throwable cause) {
		super(message, cause);
	}
}
