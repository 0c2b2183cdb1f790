/*
 * Carries only a message, handed unchanged to ServerArchipelException.
 */
package obvatia.bl.scan;

import obvatia.exceptions.ServerArchipelException;

public class InvalidBUScanException extends ServerArchipelException {

	public InvalidBUScanException(String message) {
		super(message);
	}
}
