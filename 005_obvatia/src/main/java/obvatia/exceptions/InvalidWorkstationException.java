package obvatia.exceptions;

/**
 * Thrown when the workstation is not known or not allowed.
 */
public class InvalidWorkstationException extends ServerArchipelException {

	/**
	 * There is no message here. Callers tell this case apart by the exception type.
	 */
	public InvalidWorkstationException() {
		super();
	}
}
