/*
 * Holds a customer number and name with a start and end date beside the PersistentObject id; the
 * number is a primitive long that reads 0 until set, while the name and both dates start null.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOContractPurchaseOrderCustomer extends PersistentObject {

	public DTOContractPurchaseOrderCustomer() {
		this(-1);
	}

	public DTOContractPurchaseOrderCustomer(long id) {
		super(id);
	}

	private long customerNumber;
	private String customerName;
	private Date startDate;
	private Date endDate;

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
