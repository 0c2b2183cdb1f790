package obvatia.exceptions;

/**
 * Thrown when a needed general price list is missing.
 */
public class GeneralPriceListException extends ServerArchipelException {

	/**
	 * This carries only a message, with no cause attached.
	 */
	public GeneralPriceListException(String message) {
		super(message);
	}
}
