/*
 * Carries an item's primary ID string and a customer-owned flag; the emblem, fabric charge and
 * loss records in this package point to it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLink extends PersistentObject {

	private String primaryID;
	private boolean customerOwned;

	public UniqueItemLink() {
		this(-1);
	}

	public UniqueItemLink(long id) {
		super(id);
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}
}
