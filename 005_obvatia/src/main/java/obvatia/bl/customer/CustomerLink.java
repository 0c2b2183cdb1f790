/*
 * Persistent link record carrying a customer number, a name, a legacy customer number, a
 * variable-services value and a Customer reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLink extends PersistentObject {

	public CustomerLink() {
		this(-1);
	}

	public CustomerLink(long id) {
		super(id);
	}

	private long customerNumber;
	private String name;
	/**
	 * An int that is 0 until set, with no range check.
	 */
	private int variableServices;
	private String legacyCustomerNumber;
	private Customer customer;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public void setLegacyCustomerNumber(String legacyCustomerNumber) {
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	/**
	 * Unlike the other constructors, this one sets the customer number directly after super(id).
	 * The name, the legacy number and the customer reference stay null.
	 */
	public CustomerLink(long id, long customerNumber) {
		super(id);
		this.customerNumber = customerNumber;
	}
}
