/*
 * Sorts work order lines by product, then size definition, then finishing method, comparing the
 * long IDs that DeliveryScanComparator.id gives for each.
 */
package obvatia.bl.delivery;

import obvatia.bl.garment.WorkOrderLine;

import java.util.Comparator;

/**
 * Orders work order lines for a delivery note by product, size and finishing method.
 */
public class WorkOrderLineComparatorForDN implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		// Both arguments must be work order lines; any other object makes these casts throw
		// ClassCastException.
		WorkOrderLine l1 = (WorkOrderLine) o1;
		WorkOrderLine l2 = (WorkOrderLine) o2;
		int byProduct = Long.compare(DeliveryScanComparator.id(l1.getProduct()), DeliveryScanComparator.id(l2.getProduct()));
		if (byProduct != 0) {
			return byProduct;
		}
		int bySize = Long.compare(DeliveryScanComparator.id(l1.getSizeDefinition()), DeliveryScanComparator.id(l2.getSizeDefinition()));
		// Finishing method decides only when product and size IDs are equal.
		return bySize != 0 ? bySize : Long.compare(DeliveryScanComparator.id(l1.getFinishingMethod()), DeliveryScanComparator.id(l2.getFinishingMethod()));
	}
}
