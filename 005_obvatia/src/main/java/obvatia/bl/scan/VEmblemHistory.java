/*
 * Holds one row of emblem data: customer, department, distribution point and wearer numbers with
 * their texts, emblem template codes and texts, product and size codes, a quantity and an amount,
 * the year and week, and an invoice header. It implements the same interface as the issue, repair
 * and out-of-circulation history rows in this package. Apart from plain getters and setters it
 * offers equalsProductDepartmentWearer, which lets a caller find rows that share product, size,
 * department and wearer.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

import java.util.Objects;

public class VEmblemHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	/**
	 * amount and quantity are stored as given; nothing here multiplies or sums them.
	 */
	private double amount;
	private long customerNumber;
	private long departmentNumber;
	private String distribPointDesc;
	private long distribPointNumber;
	private long emblemSpecification;
	private String emblemTemplateCode;
	private String emblemTemplateDesc;
	private String emblemTemplateLineDesc;
	private String productCode;
	private String productDesc;
	private int quantity;
	private String sizeCode;
	private String wearerName;
	private long wearerNumber;
	/**
	 * Reference to the invoice header; null until setInvoiceHeader is called.
	 */
	private InvoiceHeader invoiceHeader;
	/**
	 * year and week are plain ints with no range check, so the default 0 stays if they are never
	 * set.
	 */
	private int year;
	private int week;
	private String departmentDesc;

	public VEmblemHistory() {
		this(-1);
	}

	public VEmblemHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public String getDistribPointDesc() {
		return distribPointDesc;
	}

	public long getDistribPointNumber() {
		return distribPointNumber;
	}

	public long getEmblemSpecification() {
		return emblemSpecification;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public String getEmblemTemplateDesc() {
		return emblemTemplateDesc;
	}

	public String getEmblemTemplateLineDesc() {
		return emblemTemplateLineDesc;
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

	public String getSizeCode() {
		return sizeCode;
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

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public void setDistribPointDesc(String distribPointDesc) {
		this.distribPointDesc = distribPointDesc;
	}

	public void setDistribPointNumber(long distribPointNumber) {
		this.distribPointNumber = distribPointNumber;
	}

	public void setEmblemSpecification(long emblemSpecification) {
		this.emblemSpecification = emblemSpecification;
	}

	public void setEmblemTemplateCode(String emblemTemplateCode) {
		this.emblemTemplateCode = emblemTemplateCode;
	}

	public void setEmblemTemplateDesc(String emblemTemplateDesc) {
		this.emblemTemplateDesc = emblemTemplateDesc;
	}

	public void setEmblemTemplateLineDesc(String emblemTemplateLineDesc) {
		this.emblemTemplateLineDesc = emblemTemplateLineDesc;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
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

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	/** True when the other line is for the same product and size, department and wearer. */
	public boolean equalsProductDepartmentWearer(VEmblemHistory other) {
		// Strings are compared with Objects.equals, so two null product codes or two null size
		// codes count as equal, while the numbers use ==. Customer, distribution point, emblem
		// fields, quantity and amount are not compared. Example: rows with product P1, size L,
		// department 10 and wearer 5 match even when their emblem template codes differ; a null
		// other gives false.
		return other != null && Objects.equals(productCode, other.productCode) && Objects.equals(sizeCode, other.sizeCode)
				&& departmentNumber == other.departmentNumber && wearerNumber == other.wearerNumber;
	}
}
