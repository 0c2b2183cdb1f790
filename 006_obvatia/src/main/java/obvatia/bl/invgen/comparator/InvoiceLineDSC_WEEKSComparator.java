package obvatia.bl.invgen.comparator;

import java.util.Comparator;

import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Orders the weekly rent lines of one product by delivery scheme and then by their period start (delivery date), so consecutive
 * weeks with the same scheme follow each other and can be compressed.
 */
public class InvoiceLineDSC_WEEKSComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		InvoiceLineProduct l1 = (InvoiceLineProduct) o1;
		InvoiceLineProduct l2 = (InvoiceLineProduct) o2;
		// A missing scheme code compares as empty, so such lines come first.
		String s1 = l1.getDeliverySchemeCode() == null ? "" : l1.getDeliverySchemeCode();
		String s2 = l2.getDeliverySchemeCode() == null ? "" : l2.getDeliverySchemeCode();
		int result = s1.compareTo(s2);
		// The date only orders lines that have the same scheme and both dates set.
		if (result == 0 && l1.getDeliveryDate() != null && l2.getDeliveryDate() != null) {
			result = l1.getDeliveryDate().compareTo(l2.getDeliveryDate());
		}
		return result;
	}
}
