/*
 * A serializable value holding a customer's id, number and name. It extends no persistent base, so
 * it has no id constructor and every field starts at zero or null.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LinkContactExtraCustomers implements Serializable {
	private long customerID;
	private long customerNumber;
	private String customerName;


	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
}
