/*
 * Sorts delivery scans by size ID, then by finishing method ID. The product comparator reuses the
 * static helper after its own product key.
 */
package obvatia.bl.delivery;

import obvatia.bl.scan.DeliveryScan;

import java.util.Comparator;

/**
 * Orders delivery scans by size, then finishing method.
 */
public class DeliveryScanComparatorBySizeFmID implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		return compareSizeAndFinishing((DeliveryScan) o1, (DeliveryScan) o2);
	}

	/**
	 * Either link may be null, because both keys go through the -1 fallback of the product
	 * comparator.
	 */
	static int compareSizeAndFinishing(DeliveryScan s1, DeliveryScan s2) {
		int bySize = Long.compare(DeliveryScanComparator.id(s1.getSizeDefinitionLink()), DeliveryScanComparator.id(s2.getSizeDefinitionLink()));
		return bySize != 0 ? bySize : Long.compare(DeliveryScanComparator.id(s1.getFinishingMethod()), DeliveryScanComparator.id(s2.getFinishingMethod()));
	}
}
