/*
 * Lightweight persistent reference to a distribution point, holding its number, description,
 * delivery point and department link. DistributionPoint.makeDistributionPointLink fills the first
 * three and gives the link the point's own ID.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DistributionPointLink extends PersistentObject {

	public DistributionPointLink() {
		this(-1);
	}

	public DistributionPointLink(long id) {
		super(id);
	}

	/**
	 * Numeric number, while legacyDistributionPointNumber keeps the legacy value as free text.
	 */
	private long distributionPointNumber;
	private String description;
	/**
	 * Holds a DepartmentLink, whereas DistributionPoint holds the full Department.
	 */
	private DepartmentLink departmentLink;
	private String legacyDistributionPointNumber;
	/**
	 * When made by makeDistributionPointLink, this is the same DeliveryPoint object as the source
	 * point's, so changes through either are seen by both.
	 */
	private DeliveryPoint deliveryPoint;
	private DistributionPoint distributionPoint;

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

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public String getLegacyDistributionPointNumber() {
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber) {
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}
}
