/*
 * Holds a department number and a description together with the CustomerLink they belong to, each
 * with a plain getter and setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DepartmentLink extends PersistentObject {

	public DepartmentLink() {
		this(-1);
	}

	public DepartmentLink(long id) {
		super(id);
	}

	/**
	 * The number is a plain long, separate from the object's own ID that is passed to the
	 * constructor.
	 */
	private long departmentNumber;
	private String description;
	private CustomerLink customerLink;

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}
}
