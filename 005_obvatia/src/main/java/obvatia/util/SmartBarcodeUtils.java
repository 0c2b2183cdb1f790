package obvatia.util;

/**
 * Reads a smart barcode: a 10 character ID code printed for a customer's route, laid out as
 * <pre>
 * RRR D SSSS NN
 * </pre>
 * RRR the route number, D the route day (ABS day 1 Monday ... 7 Sunday), SSSS the sort sequence
 * of the customer's stop on the route, NN the number of the item.
 */
public final class SmartBarcodeUtils {

	/**
	 * The choices the user makes, one after the other, to link a new smart barcode to a garment.
	 */
	public enum SelectionSteps {
		SELECT_WEARER_EMPLOYMENT, SELECT_WEARER_INVENTORY_PRODUCT, SELECT_WEARER_INVENTORY_SIZE
	}

	private SmartBarcodeUtils() {
	}

	/**
	 * @throws NumberFormatException when the route part is not a number
	 */
	public static int getRouteNumber(String idCode) {
		// Needs at least 3 characters, and spaces around the number are allowed. Example:
		// "0123004501" gives route 12.
		return Integer.parseInt(idCode.substring(0, 3).trim());
	}

	/**
	 * Whether the route day of the barcode is the day.
	 */
	public static boolean validateRouteDay(String idCode, long routeDay) {
		// A short code or a non-digit day returns false instead of throwing. "0123004501" has day
		// 3.
		return idCode.length() > 3 && Character.isDigit(idCode.charAt(3)) && Character.digit(idCode.charAt(3), 10) == routeDay;
	}

	/**
	 * @throws NumberFormatException when the sort sequence part is not a number
	 */
	public static int getSortSequence(String idCode) {
		// Needs at least 8 characters. "0123004501" gives sort sequence 45.
		return Integer.parseInt(idCode.substring(4, 8).trim());
	}
}
