/*
 * Holds one row of out-of-circulation data: the in- and out-of-circulation dates, product and
 * reason codes and texts, a residual value and a to-be-charged percentage, wearer and department
 * numbers and texts, an invoice header, and the week and year. Every field has a plain getter and
 * setter, and unlike the emblem, issue and repair rows it has no matching method.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

import java.sql.Date;

public class VOutOfCirculationHistory extends PersistentObject implements IGarmentChargesAppxRptStralfors {

	/**
	 * Both dates are java.sql.Date values, a day without a time of day, and may be null.
	 */
	private Date incircdate;
	private Date outofcircdate;
	private String productcode;
	private String productdesc;
	private String reasoncode;
	private String reasondesc;
	/**
	 * residualvalue and tobechargedpercentage are stored as given; the class neither combines them
	 * nor checks their range.
	 */
	private double residualvalue;
	private double tobechargedpercentage;
	private String wearerName;
	private long wearerNumber;
	private String departmentDesc;
	private long departmentNumber;
	private InvoiceHeader invoiceHeader;
	/**
	 * week and year are unchecked ints; a row whose setters are never called keeps 0 in both.
	 */
	private int week;
	private int year;

	public VOutOfCirculationHistory() {
		this(-1);
	}

	public VOutOfCirculationHistory(long id) {
		super(id);
	}

	public Date getIncircdate() {
		return incircdate;
	}

	public void setIncircdate(Date incircdate) {
		this.incircdate = incircdate;
	}

	public Date getOutofcircdate() {
		return outofcircdate;
	}

	public void setOutofcircdate(Date outofcircdate) {
		this.outofcircdate = outofcircdate;
	}

	public String getProductcode() {
		return productcode;
	}

	public void setProductcode(String productcode) {
		this.productcode = productcode;
	}

	public String getProductdesc() {
		return productdesc;
	}

	public void setProductdesc(String productdesc) {
		this.productdesc = productdesc;
	}

	public String getReasoncode() {
		return reasoncode;
	}

	public void setReasoncode(String reasoncode) {
		this.reasoncode = reasoncode;
	}

	public String getReasondesc() {
		return reasondesc;
	}

	public void setReasondesc(String reasondesc) {
		this.reasondesc = reasondesc;
	}

	public double getResidualvalue() {
		return residualvalue;
	}

	public void setResidualvalue(double residualvalue) {
		this.residualvalue = residualvalue;
	}

	public double getTobechargedpercentage() {
		return tobechargedpercentage;
	}

	public void setTobechargedpercentage(double tobechargedpercentage) {
		this.tobechargedpercentage = tobechargedpercentage;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getDepartmentDesc() {
		return departmentDesc;
	}

	public void setDepartmentDesc(String departmentDesc) {
		this.departmentDesc = departmentDesc;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
