/*
 * Carries a distribution point's number, description, active flag and department to and from the
 * client. The department in turn nests its customer, so one resource holds the whole chain of
 * distribution point, department and customer.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.DistributionPoint;

/**
 * Client-side data holder for a DistributionPoint.
 */
public class DistributionPointResource extends PersistentResource<DistributionPoint> {

	private long distributionPointNumber;
	private String description;
	private boolean active;
	/**
	 * DistributionPointMapper fills this through its department mapper.
	 */
	private DepartmentResource department;

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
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

	public DepartmentResource getDepartment() {
		return department;
	}

	public void setDepartment(DepartmentResource department) {
		this.department = department;
	}
}
