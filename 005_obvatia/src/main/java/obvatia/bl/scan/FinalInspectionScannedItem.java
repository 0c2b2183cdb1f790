/*
 * Carries one flat row of values for an item scanned at final inspection: customer, wearer, route
 * and product details as ids, numbers and strings, plus an ID code, a flag code and a stay number.
 * Each setter stores its argument unchanged, with no validation. The id goes to PersistentObject,
 * and the no-argument constructor passes -1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class FinalInspectionScannedItem extends PersistentObject {

	private long customerId;
	private String customerName;
	private long customerNumber;
	private String flagCode;
	private String idCode;
	private String productDescription;
	/**
	 * A java.sql.Date is mutable and is kept by reference, so later changes to the passed Date
	 * show here.
	 */
	private Date routeDate;
	private long routeId;
	private String wearerFullName;
	private long wearerId;
	private long wearerNumber;
	/**
	 * An int, unlike the long ids and numbers around it.
	 */
	private int stayNr;

	/**
	 * Passes -1 as the id; the other fields stay null or 0 until set.
	 */
	public FinalInspectionScannedItem() {
		this(-1);
	}

	public FinalInspectionScannedItem(long id) {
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

	public void setFlagCode(String flagCode) {
		this.flagCode = flagCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setRouteDate(Date routeDate) {
		this.routeDate = routeDate;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public void setWearerFullName(String wearerFullName) {
		this.wearerFullName = wearerFullName;
	}

	public void setWearerId(long wearerId) {
		this.wearerId = wearerId;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}
}
