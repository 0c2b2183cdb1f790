package obvatia.mail;

/**
 * Thrown when an e-mail cannot be sent.
 */
public class SendEmailException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendEmailException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying mail or file error as the cause.
	 */
	public SendEmailException(String message, Throwable cause) {
		super(message, cause);
	}
}
