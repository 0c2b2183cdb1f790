package obvatia.exceptions;

/**
 * Thrown when a menu item refers to a dialog that does not exist.
 */
public class DialogNotFoundException extends ServerArchipelException {

	/**
	 * This carries only a message, with no cause attached.
	 */
	public DialogNotFoundException(String message) {
		super(message);
	}
}
