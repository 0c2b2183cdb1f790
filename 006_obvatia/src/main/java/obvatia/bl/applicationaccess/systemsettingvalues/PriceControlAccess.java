package obvatia.bl.applicationaccess.systemsettingvalues;

/**
 * The SIZEBILLINGGROUPPRICECTL setting: above 0 it makes the rent, replacement and sales prices
 * (price types 2, 3 and 4) of sizes with a size billing group subject to the size surcharge
 * control of the CHARGESPECIALSIZE module.
 */
public final class PriceControlAccess {

	private PriceControlAccess() {
	}

	public static boolean isEligibleForSizeBillingSurcharge(boolean hasChargeSpecialSizeModule, int sizeBillingGroupPriceControl, int priceType) {
		// All three conditions must hold. Only price types 2, 3 and 4 qualify, so type 1 or 5
		// never does.
		return hasChargeSpecialSizeModule && sizeBillingGroupPriceControl > 0 && priceType >= 2 && priceType <= 4;
	}
}
