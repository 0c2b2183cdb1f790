/*
 * Holds the amounts calculated for one customer product line: a total per amount kind, plus
 * delivered amounts per size. It is a plain holder filled by callers through setters. Only the
 * calculated amounts map can be read back through this class.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.SizeDefinition;

import java.util.List;
import java.util.Map;

/** The amounts calculated for one customer product line, in total and per size. */
public class InvoiceLinePLPCAmounts {
	/**
	 * Keyed by amount kind; it stays null until set, as do the other fields.
	 */
	private Map<InvoiceLineAmountsEnum, Double> calculatedAmountsPerPLPC;
	private Map<SizeDefinition, Double> deliveredAmtPerSize;
	private Map<SizeDefinition, Double> deliveredAmtCOGPerSize;
	private List<PackingNote> deliveryNotesBM6;

	public Map<InvoiceLineAmountsEnum, Double> getCalculatedAmountsPerPLPC() {
		return calculatedAmountsPerPLPC;
	}

	public void setCalculatedAmountsPerPLPC(Map<InvoiceLineAmountsEnum, Double> calculatedAmountsPerPLPC) {
		this.calculatedAmountsPerPLPC = calculatedAmountsPerPLPC;
	}

	public void setDeliveredAmtPerSize(Map<SizeDefinition, Double> deliveredAmtPerSize) {
		this.deliveredAmtPerSize = deliveredAmtPerSize;
	}

	public void setDeliveredAmtCOGPerSize(Map<SizeDefinition, Double> deliveredAmtCOGPerSize) {
		this.deliveredAmtCOGPerSize = deliveredAmtCOGPerSize;
	}

	public void setDeliveryNotesBM6(List<PackingNote> deliveryNotesBM6) {
		this.deliveryNotesBM6 = deliveryNotesBM6;
	}
}
