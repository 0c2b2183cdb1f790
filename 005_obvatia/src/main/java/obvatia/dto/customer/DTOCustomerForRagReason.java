/*
 * Holds a customer number and name, both as Strings, so the number keeps any leading zeros or
 * letters exactly as set, unlike the long number in DTOCustomerInfo.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOCustomerForRagReason extends PersistentObject {

	private String customerNumber;
	private String customerName;

	public DTOCustomerForRagReason() {
		this(-1);
	}

	public DTOCustomerForRagReason(long id) {
		super(id);
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
}
