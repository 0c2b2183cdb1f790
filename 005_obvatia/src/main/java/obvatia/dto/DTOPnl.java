/*
 * Holds one packing note line as a flat row of values: after the no-argument constructor every
 * field is filled through its setter, and the ID passed to PersistentObject stays -1. Department
 * and distribution point each come as a number with its description, while product and size come
 * only as codes.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A packing note line as exported: note, business unit, delivery date, customer, department,
 * distribution point, product, size and delivered amount.
 */
public class DTOPnl extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The note is kept both by ID and by its number; nothing here keeps the two in step.
	 */
	private long noteID;
	private long noteNumber;
	private String processBUCode;
	/**
	 * java.sql.Date is the JDBC type for an SQL DATE value; it is null until setDeliveryDate is
	 * called.
	 */
	private Date deliveryDate;
	private String customerName;
	private long departmentNumber;
	private String departmentDesc;
	private long distributionPointNumber;
	private String distributionPointDesc;
	private String productCode;
	private String sizeDefinitionCode;
	/**
	 * An int, unlike the long numbers above, so an amount beyond 2147483647 would not fit.
	 */
	private int deliveredAmount;

	/**
	 * Every String field and the date start null, every number 0.
	 */
	public DTOPnl() {
		super(-1);
	}

	public long getNoteID() {
		return noteID;
	}

	public void setNoteID(long noteID) {
		this.noteID = noteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public String getProcessBUCode() {
		return processBUCode;
	}

	public void setProcessBUCode(String processBUCode) {
		this.processBUCode = processBUCode;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDesc() {
		return distributionPointDesc;
	}

	public void setDistributionPointDesc(String distributionPointDesc) {
		this.distributionPointDesc = distributionPointDesc;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public int getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}
}
