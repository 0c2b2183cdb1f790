/*
 * Sorts internet orders by date, then by the department number of their distribution point, then
 * by the distribution point's ID. Each key only decides when the keys before it tie.
 */
package obvatia.bl.delivery;

import java.util.Comparator;

/**
 * Orders internet orders by count date, then department and distribution point.
 */
public class ComparatorInternetOrderLines implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		InternetOrder io1 = (InternetOrder) o1;
		InternetOrder io2 = (InternetOrder) o2;
		// A missing date on either side counts as equal, so the department decides the order.
		int byDate = io1.getDate() == null || io2.getDate() == null ? 0 : io1.getDate().compareTo(io2.getDate());
		if (byDate != 0) {
			return byDate;
		}
		int byDepartment = Long.compare(io1.getDistributionPoint().getDepartment() != null ? io1.getDistributionPoint().getDepartment().getNumber() : -1,
				io2.getDistributionPoint().getDepartment() != null ? io2.getDistributionPoint().getDepartment().getNumber() : -1);
		return byDepartment != 0 ? byDepartment : Long.compare(io1.getDistributionPoint().getID(), io2.getDistributionPoint().getID());
	}
}
