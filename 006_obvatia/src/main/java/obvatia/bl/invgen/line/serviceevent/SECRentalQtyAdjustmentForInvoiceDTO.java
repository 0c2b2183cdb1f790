/*
 * A plain holder pairing a cost center with an invoice line; it has no logic, and both fields stay
 * null until their setters are called.
 */
package obvatia.bl.invgen.line.serviceevent;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

public class SECRentalQtyAdjustmentForInvoiceDTO {
	private CostCenter costCenter;
	private InvoiceLine invoiceLine;

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}
}
