package obvatia.exceptions;

/**
 * Thrown when the workstation has no label printing set up.
 */
public class InvalidWorkstationPrintLabelException extends ServerArchipelException {

	/**
	 * There is no message here. Callers tell this case apart by the exception type.
	 */
	public InvalidWorkstationPrintLabelException() {
		super();
	}
}
