package obvatia.exceptions;

/**
 * Thrown when a payment cannot be reversed; the type tells why (1: a fee invoice for the
 * returned payment already exists).
 */
public class ReversePaymentException extends ServerArchipelException {

	private final int type;

	public ReversePaymentException(int type) {
		// The type goes into the message: type 1 gives "Payment cannot be reversed (type 1)".
		super("Payment cannot be reversed (type " + type + ")");
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
