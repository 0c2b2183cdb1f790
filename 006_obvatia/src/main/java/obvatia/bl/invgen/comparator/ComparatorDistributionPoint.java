/*
 * Compares two distribution points, which the casts require both arguments to be, first by
 * department ID and then by distribution point number.
 */
package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.customer.DistributionPoint;

/**
 * Orders distribution points by department and then by their number.
 */
public class ComparatorDistributionPoint implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		DistributionPoint d1 = (DistributionPoint) o1;
		DistributionPoint d2 = (DistributionPoint) o2;
		// A null department counts as ID -1 through ComparatorPLPC.id, so points without a
		// department sort ahead of departments with non-negative IDs.
		int result = Long.compare(ComparatorPLPC.id(d1.getDepartment()), ComparatorPLPC.id(d2.getDepartment()));
		return result != 0 ? result : Long.compare(d1.getDistributionPointNumber(), d2.getDistributionPointNumber());
	}
}
