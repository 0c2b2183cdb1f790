/*
 * Holds one row of repair data: repair code and text, category, quantity, minutes, price per
 * minute, unit price and amount, wearer and department numbers and texts, a customer-owned switch,
 * the year and week, and an invoice header. It implements the same interface as the emblem, issue
 * and out-of-circulation history rows here, and equalsRepairDepartmentWearer lets a caller match
 * rows by repair, department and wearer.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

import java.util.Objects;

public class VRepairHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	/**
	 * amount is stored as set; nothing here computes it from quantity, minutes, pricePerMinute or
	 * unitePrice.
	 */
	private double amount;
	private int category;
	private double minutes;
	private double pricePerMinute;
	private int quantity;
	private String repairCode;
	private String repairDesc;
	private double unitePrice;
	private String wearerName;
	private long wearerNumber;
	/**
	 * customerOwned defaults to false until setCustomerOwned is called.
	 */
	private boolean customerOwned;
	private InvoiceHeader invoiceHeader;
	private int year;
	private int week;
	private long departmentNumber;
	private String departmentDesc;

	public VRepairHistory() {
		this(-1);
	}

	public VRepairHistory(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getCategory() {
		return category;
	}

	public double getMinutes() {
		return minutes;
	}

	public void setMinutes(double minutes) {
		this.minutes = minutes;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRepairCode() {
		return repairCode;
	}

	public String getRepairDesc() {
		return repairDesc;
	}

	public double getUnitePrice() {
		return unitePrice;
	}

	public String getWearerName() {
		return wearerName;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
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

	public void setCategory(int category) {
		this.category = category;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public void setRepairCode(String repairCode) {
		this.repairCode = repairCode;
	}

	public void setRepairDesc(String repairDesc) {
		this.repairDesc = repairDesc;
	}

	public void setUnitePrice(double unitePrice) {
		this.unitePrice = unitePrice;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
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

	/** True when the other line is for the same repair, department and wearer. */
	public boolean equalsRepairDepartmentWearer(VRepairHistory other) {
		// repairCode is compared null-safely with Objects.equals and the two numbers with ==;
		// category, prices, quantity and customerOwned are ignored. Example: two rows with repair
		// R1, department 4 and wearer 12 match even when one is customer owned and the other is
		// not; a null other returns false.
		return other != null && Objects.equals(repairCode, other.repairCode) && departmentNumber == other.departmentNumber
				&& wearerNumber == other.wearerNumber;
	}
}
