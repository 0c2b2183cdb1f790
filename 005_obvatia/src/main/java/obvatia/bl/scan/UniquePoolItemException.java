package obvatia.bl.scan;

import obvatia.exceptions.ServerArchipelException;

public class UniquePoolItemException extends ServerArchipelException {

	public UniquePoolItemException(String message) {
		super(message);
	}
}
