package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/**
 * Thrown when the libraries are found in the wrong order on the class path.
 */
public class WrongClassPathOrder extends ServerArchipelException {

	/**
	 * Passes the message unchanged to ServerArchipelException; nothing else is recorded.
	 */
	public WrongClassPathOrder(String message) {
		super(message);
	}
}
