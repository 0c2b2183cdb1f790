/*
 * Defines a checked exception for web payment failures. Its constructors pass their arguments
 * unchanged to ServerArchipelException.
 */
package obvatia.exceptions;

/**
 * Thrown when a web payment cannot be processed.
 */
public class WebPaymentProcessException extends ServerArchipelException {

	public WebPaymentProcessException(String message) {
		super(message);
	}

	/**
	 * With a non-null cause, the original message becomes the cause's message. With a null cause,
	 * it equals message.
	 */
	public WebPaymentProcessException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebPaymentProcessException(String message, String originalMessage) {
		super(message, originalMessage);
	}

	public WebPaymentProcessException(String message, String originalMessage, Throwable cause) {
		super(message, originalMessage, cause);
	}
}
