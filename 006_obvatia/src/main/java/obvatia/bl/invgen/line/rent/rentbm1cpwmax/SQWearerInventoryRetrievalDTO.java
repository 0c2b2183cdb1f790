/*
 * Mutable parameter holder for a wearer inventory lookup: a caller fills it through the setters
 * and passes the selection on as one object. It holds no logic and validates nothing, so unset
 * fields keep their defaults of 0 and null.
 */
package obvatia.bl.invgen.line.rent.rentbm1cpwmax;

import java.sql.Date;
import java.util.List;

/** Selects the wearer inventory of a customer (optionally of some activities and one invoice business unit, -1 for any) in a period. */
public class SQWearerInventoryRetrievalDTO {
	private long customerID;
	/**
	 * Null unless set; the setter keeps the caller's list reference, so later changes to that list
	 * show through here.
	 */
	private List<Long> activityIDList;
	/**
	 * Defaults to 0 when never set, not to the -1 that selects any unit, so a caller that wants
	 * any unit must set it explicitly.
	 */
	private long invoiceBusinessUnitID;
	/**
	 * No ordering between fromDate and toDate is checked here.
	 */
	private Date fromDate;
	private Date toDate;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public List<Long> getActivityIDList() {
		return activityIDList;
	}

	public void setActivityIDList(List<Long> activityIDList) {
		this.activityIDList = activityIDList;
	}

	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}

	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
}
