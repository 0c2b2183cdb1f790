/*
 * A ScanException subtype whose only constructor passes its message text to the superclass.
 */
package obvatia.bl.scan;


public class UniquePoolItemException extends ScanException {

	public UniquePoolItemException(String message) {
		super(message);
	}
}
