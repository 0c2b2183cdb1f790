package obvatia.dal.garment;

/** Gives the price finder of purchase requisitions. */
public final class PurchaseRequisitionPriceFinderFactory {

	private PurchaseRequisitionPriceFinderFactory() {
	}

	public static IPurchaseRequisitionPriceFinder getPriceFinder() {
		// A new finder per call; the finder keeps no state.
		return new PurchaseRequisitionPriceFinder();
	}
}
