package obvatia.bl.scan;

import java.util.Comparator;

/**
 * Orders active stock deliveries by stop number, ascending or descending (the put up order of
 * the route), then by product and size.
 */
public class AlternativeComparator implements Comparator<Object> {

	private final boolean ascending;

	public AlternativeComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Any other element type fails with a ClassCastException.
		ActiveStockDelivery a1 = (ActiveStockDelivery) o1;
		ActiveStockDelivery a2 = (ActiveStockDelivery) o2;
		int byStop = Integer.compare(a1.getStopNumber(), a2.getStopNumber());
		if (byStop != 0) {
			// Only the stop order is reversed for descending. Product and size always sort
			// ascending.
			return ascending ? byStop : -byStop;
		}
		// A missing product or size compares as ID -1.
		int byProduct = Long.compare(a1.getProduct() != null ? a1.getProduct().getID() : -1, a2.getProduct() != null ? a2.getProduct().getID() : -1);
		return byProduct != 0 ? byProduct
				: Long.compare(a1.getSizeDefinition() != null ? a1.getSizeDefinition().getID() : -1, a2.getSizeDefinition() != null ? a2.getSizeDefinition().getID() : -1);
	}
}
