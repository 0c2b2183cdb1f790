package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.util.ABSResourceBundle;
import java.util.Locale;

public class PriceUpdates extends PersistentObject {

	public PriceUpdates() {
		this(-1);
	}

	public PriceUpdates(long id) {
		super(id);
	}

	/**
	 * @return the label of the price list type (1 wash, 2 rent, 3 replacement, 4 sales, ...) in the
	 *         locale
	 */
	public static String getPriceListTypeCode(int priceType, Locale locale) {
		// The key is "priceListType" plus the number, e.g. "priceListType2" for rent, so every
		// type in use needs an entry in PriceUpdates_Res.
		return ABSResourceBundle.getBundle("PriceUpdates_Res", locale).getString("priceListType" + priceType);
	}
}
