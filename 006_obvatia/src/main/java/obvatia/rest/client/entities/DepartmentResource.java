/*
 * Carries a department's number, description, active flag and owning customer to and from the
 * client, with the ID and update info inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.Department;

/**
 * Client-side data holder for a Department.
 */
public class DepartmentResource extends PersistentResource<Department> {

	private long number;
	private String description;
	private boolean active;
	/**
	 * A nested resource that DepartmentMapper fills through its customer mapper from the
	 * department's customer.
	 */
	private CustomerResource customer;

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public CustomerResource getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}
}
