/*
 * Sorts invoice lines on four keys in turn: the sequence the first map gives the line type's type
 * value, the rank the second map gives the line's code, the code text, and the line number. A
 * missing map, type, code or map entry yields Integer.MAX_VALUE, which moves that line to the end
 * for that key.
 */
package obvatia.bl.invgen.comparator;

import java.util.Comparator;
import java.util.Map;

import obvatia.bl.billing.InvoiceLine;

/**
 * Orders invoice lines by the plant's sequence of their line type, then by the special code order given (codes not listed last),
 * then by code and line number.
 */
public class ComparatorInvoiceLineSpecialCode implements Comparator<Object> {

	private final Map<Integer, Integer> invoiceLineSequences;
	private final Map<String, Integer> specialCodeOrder;

	public ComparatorInvoiceLineSpecialCode(Map<Integer, Integer> invoiceLineSequences, Map<String, Integer> specialCodeOrder) {
		this.invoiceLineSequences = invoiceLineSequences;
		this.specialCodeOrder = specialCodeOrder;
	}

	private int sequence(InvoiceLine line) {
		if (invoiceLineSequences == null || line.getInvoiceLineType() == null) {
			return Integer.MAX_VALUE;
		}
		Integer sequence = invoiceLineSequences.get(line.getInvoiceLineType().getType());
		return sequence == null ? Integer.MAX_VALUE : sequence;
	}

	private int codeOrder(InvoiceLine line) {
		Integer order = specialCodeOrder == null || line.getCode() == null ? null : specialCodeOrder.get(line.getCode());
		return order == null ? Integer.MAX_VALUE : order;
	}

	@Override
	public int compare(Object o1, Object o2) {
		InvoiceLine l1 = (InvoiceLine) o1;
		InvoiceLine l2 = (InvoiceLine) o2;
		int result = Integer.compare(sequence(l1), sequence(l2));
		if (result == 0) {
			result = Integer.compare(codeOrder(l1), codeOrder(l2));
		}
		if (result == 0) {
			// Null codes compare as the empty string, so they come before any non-empty code.
			result = (l1.getCode() == null ? "" : l1.getCode()).compareTo(l2.getCode() == null ? "" : l2.getCode());
		}
		return result != 0 ? result : Integer.compare(l1.getLineNumber(), l2.getLineNumber());
	}
}
