/*
 * Records one weighing as a bean parameterized over the domain WeighingTransaction type. It holds
 * creation and cancellation times, what was weighed, for whom and where, the gross and tare
 * weights, and int codes for type, origin and transfer state. Each field is private, with a getter
 * and setter that pass values through unchanged, and the class computes nothing from them. The
 * parent transaction is held as a long ID, while container, customer, department, distribution
 * point and weighing category are nested resources.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.WeighingTransaction;

public class WeighingTransactionResource extends PersistentResource<WeighingTransaction> {

	private long creationTimestamp;
	private ContainerResource container;
	/**
	 * Held separately from the container type inside container, and nothing here makes the two
	 * agree, so a caller reading one cannot assume it matches the other.
	 */
	private ContainerTypeResource containerType;
	private CustomerResource customer;
	private DepartmentResource department;
	private DistributionPointResource distributionPoint;
	private WeighingCategoryResource weighingCategory;
	/**
	 * Gross and tare are stored as given: no net weight is derived and neither value is rounded to
	 * weightDecimals, so any subtraction or formatting happens in the code that reads them.
	 */
	private double grossWeight;
	private double tareWeight;
	/**
	 * Defaults to 0 on a new instance, like the other int and long fields, so an unset decimal
	 * count, status code or parent ID reads as 0.
	 */
	private int weightDecimals;
	private String weighingSequenceNr;
	private int weighingTransactionType;
	private int origin;
	private String brandType;
	private long cancellationTimestamp;
	private int transferStatus;
	private long parentWeighingTransactionID;
	
	public long getCreationTimestamp() {
		return creationTimestamp;
	}
	
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public ContainerResource getContainer() {
		return container;
	}

	public void setContainer(ContainerResource container) {
		this.container = container;
	}
	
	public CustomerResource getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}

	public DepartmentResource getDepartment() {
		return department;
	}

	public void setDepartment(DepartmentResource department) {
		this.department = department;
	}

	public WeighingCategoryResource getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategoryResource weighingCategory) {
		this.weighingCategory = weighingCategory;
	}
	
	public long getParentWeighingTransactionID() {
		return parentWeighingTransactionID;
	}

	public void setParentWeighingTransactionID(long parentWeighingTransactionID) {
		this.parentWeighingTransactionID = parentWeighingTransactionID;
	}
	
	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}
	
	public long getCancellationTimestamp() {
		return cancellationTimestamp;
	}

	public void setCancellationTimestamp(long cancellationTimestamp) {
		this.cancellationTimestamp = cancellationTimestamp;
	}
	
	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public ContainerTypeResource getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerTypeResource containerType) {
		this.containerType = containerType;
	}

	public DistributionPointResource getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPointResource distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	
	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}
	
	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}
	
	public int getWeighingTransactionType() {
		return weighingTransactionType;
	}

	public void setWeighingTransactionType(int weighingTransactionType) {
		this.weighingTransactionType = weighingTransactionType;
	}
	
	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}
	
	public String getBrandType() {
		return brandType;
	}

	public void setBrandType(String brandType) {
		this.brandType = brandType;
	}
}
