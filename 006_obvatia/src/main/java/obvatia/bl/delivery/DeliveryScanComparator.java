/*
 * Sorts delivery scans by product ID, then by size and finishing method through the static helper
 * of the size comparator.
 */
package obvatia.bl.delivery;

import obvatia.bl.scan.DeliveryScan;

import java.util.Comparator;

/**
 * Orders delivery scans by product, then size, then finishing method.
 */
public class DeliveryScanComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		DeliveryScan s1 = (DeliveryScan) o1;
		DeliveryScan s2 = (DeliveryScan) o2;
		int byProduct = Long.compare(id(s1.getProductLink()), id(s2.getProductLink()));
		return byProduct != 0 ? byProduct : DeliveryScanComparatorBySizeFmID.compareSizeAndFinishing(s1, s2);
	}

	/**
	 * A missing link compares as ID -1, so a null link never reaches getID.
	 */
	static long id(obvatia.bl.PersistentObject po) {
		return po != null ? po.getID() : -1;
	}
}
