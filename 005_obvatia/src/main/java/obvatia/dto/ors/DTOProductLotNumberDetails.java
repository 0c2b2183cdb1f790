/*
 * Flat, setter-only record of one detail line for a product lot. Each party, place, product,
 * status and sterilizer is spread over separate code, name, description or number fields instead
 * of object references. It extends PersistentObject, the no-arg constructor passes -1 as the id,
 * and every field stays at its Java default (null or 0) until a setter is called.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

public class DTOProductLotNumberDetails extends PersistentObject {

	private String chargeNumber;
	private String customerName;
	private int customerNumber;
	/**
	 * date is a java.sql.Date, which is day-only in JDBC terms. deliveryTimestamp below is a
	 * java.sql.Timestamp, which keeps time of day down to nanoseconds.
	 */
	private Date date;
	private Timestamp deliveryTimestamp;
	private String employeeName;
	private int employeeNumber;
	private String locationCode;
	/**
	 * noteNumber is a long, while the customer, employee and supplier numbers are int, so note
	 * numbers above the int range still fit here.
	 */
	private long noteNumber;
	private int packSequence;
	/**
	 * primaryID is a String, not a numeric id, so leading zeros or letters survive unchanged.
	 */
	private String primaryID;
	private String productCode;
	private String productDescription;
	/**
	 * An unset quantity reads 0, the same as a recorded zero.
	 */
	private int quantity;
	private String remark;
	private String rowCode;
	/**
	 * Status and sterilizer each come as a code plus a description, so a reader can show text
	 * without a second lookup.
	 */
	private String statusCode;
	private String statusDescription;
	private String sterilizerCode;
	private String sterilizerDescription;
	private String stockRoomCode;
	private String stockRoomName;
	private String supplierName;
	private int supplierNumber;
	private String username;

	public DTOProductLotNumberDetails() {
		this(-1);
	}

	public DTOProductLotNumberDetails(long id) {
		super(id);
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public void setEmployeeNumber(int employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setPackSequence(int packSequence) {
		this.packSequence = packSequence;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public void setSterilizerCode(String sterilizerCode) {
		this.sterilizerCode = sterilizerCode;
	}

	public void setSterilizerDescription(String sterilizerDescription) {
		this.sterilizerDescription = sterilizerDescription;
	}

	public void setStockRoomCode(String stockRoomCode) {
		this.stockRoomCode = stockRoomCode;
	}

	public void setStockRoomName(String stockRoomName) {
		this.stockRoomName = stockRoomName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
