package obvatia.exceptions;

/**
 * Thrown when a web service call comes from a workstation that is not allowed.
 */
public class InvalidWebServiceWorkstationException extends RuntimeException {

	/**
	 * This is unchecked, so callers need not declare it. A null cause gives the message "".
	 */
	public InvalidWebServiceWorkstationException(Throwable cause) {
		super(cause == null ? "" : cause.getMessage(), cause);
	}
}
