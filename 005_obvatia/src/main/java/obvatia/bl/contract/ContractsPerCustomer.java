/*
 * Assignment of a contract code to a customer, with active and inactive dates, a sales person and
 * a purchase order string.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.plant.Employee;

public class ContractsPerCustomer extends PersistentObject {

	/**
	 * The customer is held by id only, 0 until set.
	 */
	private long customerID;
	/**
	 * dateActive and dateInactive are java.sql.Date values, null until set; no check keeps
	 * dateInactive after dateActive.
	 */
	private Date dateActive;

	public ContractsPerCustomer() {
		this(-1);
	}

	public ContractsPerCustomer(long id) {
		super(id);
	}

	private Employee salesPerson;
	private Date dateInactive;
	/**
	 * A String, not a ContractPurchaseOrder reference, so nothing ties it to a stored order.
	 */
	private String purchaseOrder;
	private String code;

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public String getCode() {
		return code;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public void setSalesPerson(Employee salesPerson) {
		this.salesPerson = salesPerson;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
