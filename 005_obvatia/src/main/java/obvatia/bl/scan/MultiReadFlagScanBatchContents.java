/*
 * Flattens one flag-scan batch line into plain values for customer, delivery point, department,
 * distribution point, fm, product and parent product, size, status, stay, unique item and wearer,
 * each held as an id, number, code or description rather than an object reference. Every setter
 * stores its argument as given; nothing checks that an id, its number and its description belong
 * to the same record.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadFlagScanBatchContents extends PersistentObject {

	/**
	 * Customer id, name and number are separate values; the id and the number are both long and
	 * neither is derived from the other here.
	 */
	private long customerId;
	private String customerName;
	private long customerNumber;
	private String deliveryPointCode;
	private String deliveryPointDescripton;
	private String departmentDescription;
	private long departmentNumber;
	/**
	 * The distribution point id, description and number are three independent fields; the id is
	 * set through setDisributionPointId, matching the field's spelling.
	 */
	private long disributionPointId;
	private String distributionPointDescription;
	private long distributionPointNumber;
	private String fmCode;
	private String fmDescription;
	private String idCode;
	private String parentProductCode;
	private String parentProductDescription;
	/**
	 * A primitive boolean, so a new instance reads false for pool until setPool is called.
	 */
	private boolean pool;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String statusCode;
	private String statusDescription;
	private String stayDescription;
	/**
	 * stayNumber is the only int among the numbers here; the other ids and numbers are long, so a
	 * value above Integer.MAX_VALUE fits them but not this one.
	 */
	private int stayNumber;
	/**
	 * uniqueItemId and wearerEmploymentId hold raw long ids, not UniqueItem or WearerEmployment
	 * objects, so no lookup happens when they are set.
	 */
	private long uniqueItemId;
	private long wearerEmploymentId;
	private String wearerName;
	private long wearerNumber;

	public MultiReadFlagScanBatchContents() {
		// Unset long fields stay 0 and String fields null, so a row built here reads 0 and null
		// until each setter runs.
		this(-1);
	}

	public MultiReadFlagScanBatchContents(long id) {
		super(id);
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public void setDeliveryPointDescripton(String deliveryPointDescripton) {
		this.deliveryPointDescripton = deliveryPointDescripton;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDisributionPointId(long disributionPointId) {
		this.disributionPointId = disributionPointId;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public void setFmDescription(String fmDescription) {
		this.fmDescription = fmDescription;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public void setParentProductCode(String parentProductCode) {
		this.parentProductCode = parentProductCode;
	}

	public void setParentProductDescription(String parentProductDescription) {
		this.parentProductDescription = parentProductDescription;
	}

	public void setPool(boolean pool) {
		this.pool = pool;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public void setStayDescription(String stayDescription) {
		this.stayDescription = stayDescription;
	}

	public void setStayNumber(int stayNumber) {
		this.stayNumber = stayNumber;
	}

	public void setUniqueItemId(long uniqueItemId) {
		this.uniqueItemId = uniqueItemId;
	}

	public void setWearerEmploymentId(long wearerEmploymentId) {
		this.wearerEmploymentId = wearerEmploymentId;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}
}
