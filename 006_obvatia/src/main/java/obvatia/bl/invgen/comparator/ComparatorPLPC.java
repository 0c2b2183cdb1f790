package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Orders product list lines by product, size and finishing method (IDs), so the lines of one product are invoiced together.
 */
public class ComparatorPLPC implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		ProductListPerCustomer p1 = (ProductListPerCustomer) o1;
		ProductListPerCustomer p2 = (ProductListPerCustomer) o2;
		int result = Long.compare(id(p1.getProduct()), id(p2.getProduct()));
		if (result == 0) {
			result = Long.compare(id(p1.getSizeDefinition()), id(p2.getSizeDefinition()));
		}
		if (result == 0) {
			result = Long.compare(id(p1.getFinishingMethod()), id(p2.getFinishingMethod()));
		}
		// Lines equal in all three IDs return 0; a stable sort keeps their input order.
		return result;
	}

	/**
	 * Shared by the other comparators in this package: a null object sorts as ID -1, before any ID
	 * of 0 or more.
	 */
	static long id(obvatia.bl.PersistentObject po) {
		return po == null ? -1 : po.getID();
	}
}
