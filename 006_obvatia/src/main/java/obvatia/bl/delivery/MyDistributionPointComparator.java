/*
 * A Comparator over Object so it works on untyped lists; both arguments are cast to
 * DistributionPoint.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.DistributionPoint;

import java.util.Comparator;

/**
 * Orders distribution points by combined transportation number, ascending.
 */
public class MyDistributionPointComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		// Integer.compare avoids the overflow that subtracting large numbers could cause.
		return Integer.compare(((DistributionPoint) o1).getCombinedTransportationNr(), ((DistributionPoint) o2).getCombinedTransportationNr());
	}
}
