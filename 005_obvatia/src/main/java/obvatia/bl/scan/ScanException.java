package obvatia.bl.scan;

import obvatia.exceptions.ServerArchipelException;

public class ScanException extends ServerArchipelException {

	public ScanException(String message) {
		super(message);
	}
}
