/*
 * Holds one customer's budget definition: a code and description, a start and end date, a flag for
 * whether it is used for invoicing, and the owning customerID. Each accessor reads or writes one
 * field unchanged.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class CustomerBudgetDefinition extends PersistentObject {

	private long customerID;

	public CustomerBudgetDefinition() {
		// Forwards -1 as the id to the PersistentObject constructor.
		this(-1);
	}

	public CustomerBudgetDefinition(long id) {
		super(id);
	}

	/**
	 * Both dates are java.sql.Date and stay null until set; nothing here compares startDate with
	 * endDate.
	 */
	private Date startDate;
	private Date endDate;
	private boolean usedForInvoicing;
	private String code;
	private String description;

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

	public boolean isUsedForInvoicing() {
		return usedForInvoicing;
	}

	public void setUsedForInvoicing(boolean usedForInvoicing) {
		this.usedForInvoicing = usedForInvoicing;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
