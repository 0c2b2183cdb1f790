/*
 * Holds one row of issue data: product and size definition codes and texts, wearer number and
 * name, department number and text, a quantity and a preparation charge, the year and week, and an
 * invoice header. It implements the same interface as the emblem, repair and out-of-circulation
 * history rows here, and adds equalsProductDepartmentWearer for matching rows.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

import java.util.Objects;

public class VIssueHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	/**
	 * prepCharge and quantity are held independently; the class derives no total from them.
	 */
	private double prepCharge;
	private String productCode;
	private String productDesc;
	private int quantity;
	private String sizeDefinitionCode;
	private String sizeDefinitionDesc;
	private String wearerName;
	private long wearerNumber;
	private InvoiceHeader invoiceHeader;
	private int year;
	private int week;
	private long departmentNumber;
	private String departmentDesc;

	public VIssueHistory() {
		this(-1);
	}

	public VIssueHistory(long id) {
		super(id);
	}

	public double getPrepCharge() {
		return prepCharge;
	}

	public void setPrepCharge(double prepCharge) {
		this.prepCharge = prepCharge;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public String getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public String getWearerName() {
		return wearerName;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public int getYear() {
		return year;
	}

	public int getWeek() {
		return week;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
		this.sizeDefinitionDesc = sizeDefinitionDesc;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	/** True when the other line is for the same product and size, department and wearer. */
	public boolean equalsProductDepartmentWearer(VIssueHistory other) {
		// Matches on product code and size definition code with null-safe Objects.equals, then
		// department and wearer numbers with ==; texts, quantity and charge are ignored, and a
		// null other yields false. Example: two rows for product P1, size M, department 3 and
		// wearer 7 match even if their quantities are 1 and 4.
		return other != null && Objects.equals(productCode, other.productCode) && Objects.equals(sizeDefinitionCode, other.sizeDefinitionCode)
				&& departmentNumber == other.departmentNumber && wearerNumber == other.wearerNumber;
	}
}
