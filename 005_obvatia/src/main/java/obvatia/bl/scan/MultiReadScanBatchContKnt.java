/*
 * Holds one container read in a multi-read scan batch: the ID code and secondary ID read, the
 * container with its type, scan record and tare weight, the current and last distribution points,
 * the owning business unit and customer, and an exception reason. Each field has a getter, and all
 * but multiReadScanBatch also have a setter. The accessors only store and return references, so
 * every holder of one instance sees changes made through another. The link back to the batch is a
 * full MultiReadScanBatch reference rather than an id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Timestamp;

public class MultiReadScanBatchContKnt extends PersistentObject {

	private BusinessUnit businessUnit;
	private Container container;
	private ContainerScan containerScan;
	private ContainerType containerType;
	private DistributionPoint distributionPoint;
	private String IDCode;
	private DistributionPoint lastDistributionPoint;
	private MultiReadExceptionReason multiReadException;
	/**
	 * No setter is declared in this class for the batch link, so nothing here assigns it and
	 * getMultiReadScanBatch returns null unless the value is filled by other means.
	 */
	private MultiReadScanBatch multiReadScanBatch;
	private BusinessUnit ownerBusinessUnit;
	private Customer ownerCustomer;
	private Timestamp scanTimestamp;
	private String secondaryID;
	private Stay stay;
	/**
	 * Defaults to 0 until set. It is an int here, whereas MultiReadStackCheckStackContents keeps
	 * its sub-batch number as a String.
	 */
	private int subBatchNumber;
	/**
	 * A double with no unit attached. The setter stores any value unchanged, including a negative
	 * one or NaN.
	 */
	private double tareWeight;

	public MultiReadScanBatchContKnt() {
		// Passes -1 as the id. References start null, subBatchNumber at 0 and tareWeight at 0.0.
		this(-1);
	}

	public MultiReadScanBatchContKnt(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public ContainerScan getContainerScan() {
		return containerScan;
	}

	public void setContainerScan(ContainerScan containerScan) {
		this.containerScan = containerScan;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public String getIDCode() {
		return IDCode;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public DistributionPoint getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPoint lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public MultiReadExceptionReason getMultiReadException() {
		return multiReadException;
	}

	public void setMultiReadException(MultiReadExceptionReason multiReadException) {
		this.multiReadException = multiReadException;
	}

	public MultiReadScanBatch getMultiReadScanBatch() {
		return multiReadScanBatch;
	}

	public BusinessUnit getOwnerBusinessUnit() {
		return ownerBusinessUnit;
	}

	public void setOwnerBusinessUnit(BusinessUnit ownerBusinessUnit) {
		this.ownerBusinessUnit = ownerBusinessUnit;
	}

	public Customer getOwnerCustomer() {
		return ownerCustomer;
	}

	public void setOwnerCustomer(Customer ownerCustomer) {
		this.ownerCustomer = ownerCustomer;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public int getSubBatchNumber() {
		return subBatchNumber;
	}

	public void setSubBatchNumber(int subBatchNumber) {
		this.subBatchNumber = subBatchNumber;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}
}
