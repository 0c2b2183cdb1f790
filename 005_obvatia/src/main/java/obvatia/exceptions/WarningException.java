package obvatia.exceptions;

/**
 * A failure that is reported to the user as a warning.
 */
public class WarningException extends ServerArchipelException {

	/**
	 * Stays 0 when built without a reason, which is the same as an explicit reason of 0.
	 */
	private int reason;

	public WarningException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	public WarningException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}

	/**
	 * @param reason why the warning is given, for callers that act on it
	 */
	public WarningException(String message, String originalMessage, int reason) {
		// The reason is set only by this constructor. The other constructors leave it at 0.
		super(message, originalMessage);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
