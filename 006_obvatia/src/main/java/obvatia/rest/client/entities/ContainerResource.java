/*
 * Carries a container's state as a bean parameterized over the domain Container type, with private
 * fields reached only through matching getter and setter pairs and no logic of its own. Container
 * type, customer, distribution point, stay and content bundles are nested resource objects, while
 * owner and business unit links are bare long IDs. Setters store what they receive without checks,
 * so any rule about valid combinations must be kept by the code that fills the bean.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.Container;

import java.util.List;

public class ContainerResource extends PersistentResource<Container> {
	
	private String primaryID;
	private String secondaryID;
	/**
	 * Primitive fields start at false or 0 on a new instance, so an ID or date that was never set
	 * reads as 0 and cannot be told apart from a real zero, while the resource-typed fields start
	 * as null.
	 */
	private boolean usedByOtherBU;
	private long ownerCustomerID;
	private long ownerBusinessUnitID;
	private long businessUnitID;
	private long dateActive;
	private long dateInactive;
	private ContainerTypeResource containerType;
	private double tareWeight;
	private CustomerResource customer;
	private DistributionPointResource distributionPoint;
	private StayResource stay;
	/**
	 * Stored independently of tareWeight and the content bundles; nothing here derives or checks
	 * it, so the weights only agree if the caller sets them consistently.
	 */
	private double totalWeight;
	private List<ContainerContentBundleResource> containerContentBundles;

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public boolean isUsedByOtherBU() {
		return usedByOtherBU;
	}

	public void setUsedByOtherBU(boolean usedByOtherBU) {
		this.usedByOtherBU = usedByOtherBU;
	}

	public long getOwnerCustomerID() {
		return ownerCustomerID;
	}

	public void setOwnerCustomerID(long ownerCustomerID) {
		this.ownerCustomerID = ownerCustomerID;
	}

	public long getOwnerBusinessUnitID() {
		return ownerBusinessUnitID;
	}

	public void setOwnerBusinessUnitID(long ownerBusinessUnitID) {
		this.ownerBusinessUnitID = ownerBusinessUnitID;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ContainerTypeResource getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerTypeResource containerType) {
		this.containerType = containerType;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}
	
	public CustomerResource getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerResource customer) {
		this.customer = customer;
	}

	public StayResource getStay() {
		return stay;
	}

	public void setStay(StayResource stay) {
		this.stay = stay;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public List<ContainerContentBundleResource> getContainerContentBundles() {
		return containerContentBundles;
	}

	/**
	 * Keeps the caller's list instance rather than a copy, and the getter returns that same
	 * instance, so adding to or removing from it later changes this resource; passing null makes
	 * the getter return null.
	 */
	public void setContainerContentBundles(
			List<ContainerContentBundleResource> containerContentBundles) {
		this.containerContentBundles = containerContentBundles;
	} 
	
	public DistributionPointResource getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPointResource distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
