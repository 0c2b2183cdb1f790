/*
 * Persistent record of seven long IDs: workstation, customer debtor, market segment, product
 * colour, product group, washing process and product fabric. Each is read and written through
 * plain getters and setters with no validation. The no-argument constructor delegates to the ID
 * constructor with -1.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class UniqueItemTubSortingInfo extends PersistentObject {

	/**
	 * Every ID here is a primitive long, so an unset field reads 0 rather than null, and this
	 * class alone cannot tell "not set" apart from ID 0.
	 */
	private long workstationID;
	private long customerDebtorID;
	private long customerMarketSegmentID;
	private long productColorID;
	private long productGroupID;
	private long washingProcessID;
	private long productFabricID;

	/**
	 * Passes -1 as the object ID, the same value the other no-argument constructors in these
	 * classes use.
	 */
	public UniqueItemTubSortingInfo() {
		this(-1);
	}

	public UniqueItemTubSortingInfo(long id) {
		super(id);
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public long getCustomerDebtorID() {
		return customerDebtorID;
	}

	public void setCustomerDebtorID(long customerDebtorID) {
		this.customerDebtorID = customerDebtorID;
	}

	public long getCustomerMarketSegmentID() {
		return customerMarketSegmentID;
	}

	public void setCustomerMarketSegmentID(long customerMarketSegmentID) {
		this.customerMarketSegmentID = customerMarketSegmentID;
	}

	public long getProductColorID() {
		return productColorID;
	}

	public void setProductColorID(long productColorID) {
		this.productColorID = productColorID;
	}

	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}

	public long getWashingProcessID() {
		return washingProcessID;
	}

	public void setWashingProcessID(long washingProcessID) {
		this.washingProcessID = washingProcessID;
	}

	public long getProductFabricID() {
		return productFabricID;
	}

	public void setProductFabricID(long productFabricID) {
		this.productFabricID = productFabricID;
	}
}
