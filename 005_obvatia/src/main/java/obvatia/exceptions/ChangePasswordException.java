package obvatia.exceptions;

/**
 * Thrown when a password cannot be changed; the code tells why.
 */
public class ChangePasswordException extends ServerArchipelException {

	/**
	 * The reason code is fixed at construction and kept apart from the message text.
	 */
	private final int code;

	public ChangePasswordException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
