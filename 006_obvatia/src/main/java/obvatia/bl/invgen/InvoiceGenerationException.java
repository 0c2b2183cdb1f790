package obvatia.bl.invgen;

/**
 * Stops the invoice generation of a customer (or run); the message says why.
 */
public class InvoiceGenerationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvoiceGenerationException(String message) {
		super(message);
	}

	public InvoiceGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message is also written to the generation's log as an error. */
	public InvoiceGenerationException(InvoiceLogger invoiceLog, String message) {
		super(message);
		// A null log is allowed: the exception is then only thrown and nothing is written.
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(true, message);
		}
	}
}
