/*
 * Pairs a not-charged invoice line with a cost center so that both travel as one value. It is a
 * plain holder with a getter and a setter for each field, and either field stays null until it is
 * set.
 */
package obvatia.bl.invgen;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.customer.CostCenter;

public class DTONotChargedPeriodicalInvoiceLine {
	private NotChargedInvoiceLine notChargedInvoiceLine;
	private CostCenter costCenter;

	public NotChargedInvoiceLine getNotChargedInvoiceLine() {
		return notChargedInvoiceLine;
	}

	public void setNotChargedInvoiceLine(NotChargedInvoiceLine notChargedInvoiceLine) {
		this.notChargedInvoiceLine = notChargedInvoiceLine;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}
}
