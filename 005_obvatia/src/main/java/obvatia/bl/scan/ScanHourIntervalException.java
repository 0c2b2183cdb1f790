/*
 * A ScanException subtype that callers can catch apart from other scan failures; it takes only a
 * message.
 */
package obvatia.bl.scan;

public class ScanHourIntervalException extends ScanException {

	public ScanHourIntervalException(String message) {
		super(message);
	}
}
