package obvatia.exceptions;

/**
 * Thrown when a work order is opened at another workstation.
 */
public class WorkOrderLockedAtOtherWorkstationException extends ServerArchipelException {

	/**
	 * One text serves as both the user message and the original message.
	 */
	public WorkOrderLockedAtOtherWorkstationException(String message) {
		super(message);
	}
}
