package obvatia.exceptions;

/**
 * Thrown when a web payment cannot be processed.
 */
public class WebPaymentProcessException extends ServerArchipelException {

	public WebPaymentProcessException(String message) {
		super(message);
	}

	public WebPaymentProcessException(String message, Throwable cause) {
		super(message, cause);
	}
}
