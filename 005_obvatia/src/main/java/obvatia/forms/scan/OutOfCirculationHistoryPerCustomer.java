/*
 * Holds one row of a customer's out-of-circulation history for the per-customer list, adding
 * customer, wearer, product, size, reason, invoice and charge fields to the history DTO it
 * extends. Every field has a plain getter and setter with no checks, conversions or derived
 * values, so whatever a caller stores is exactly what the next caller reads. A row gets its ID at
 * construction, -1 when none is given, and is then filled through the setters.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.OutOfCirculationHistoryDTO;
import obvatia.bl.scan.OutOfCircHistExtraInfo;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One out-of-circulation history row of a customer as shown and edited in the per-customer list.
 */
public class OutOfCirculationHistoryPerCustomer extends OutOfCirculationHistoryDTO {

	/**
	 * Numeric fields start at 0 and minimumAmountCharged at false, so a row whose setters were
	 * never called reads as amount 0, quantity 0 and status 0 rather than as missing.
	 */
	private double amount;
	private int chargeType;
	private String custName;
	private long custNo;
	private long customerLinkID;
	private long distributionPointNumber;
	/**
	 * A java.sql.Date, which carries only a calendar date, while outOfCircDate below is a
	 * Timestamp that keeps the time of day as well.
	 */
	private Date endDateFullRent;
	/**
	 * The entered, theoretical and to-be-charged percentages are stored side by side; none is
	 * computed from another or from amount in this class.
	 */
	private double enteredPercentage;
	/**
	 * Kept by reference: the object passed to setExtraInfo is the one getExtraInfo returns, so
	 * later changes to it show in this row.
	 */
	private OutOfCircHistExtraInfo extraInfo;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private long invoiceHeaderID;
	private String locationCode;
	/**
	 * Only records whether a minimum was charged; nothing here compares amount against a minimum.
	 */
	private boolean minimumAmountCharged;
	private Timestamp outOfCircDate;
	private String primaryID;
	private String prodCode;
	private String prodDesc;
	private int quantity;
	private String ragReasonCode;
	private String ragReasonDesc;
	private String reasonCode;
	private String reasonCodeDesc;
	private double residualValue;
	private String rowcode;
	private String sizeCode;
	private String sizeDesc;
	private int status;
	private double theoreticalPercentage;
	private double toBeChargePercentage;
	private String wearerName;
	private long wearerNo;

	/**
	 * Delegates with -1, so every row built without an ID carries that same ID value.
	 */
	public OutOfCirculationHistoryPerCustomer() {
		this(-1);
	}

	/**
	 * The ID goes to the superclass constructor; this class keeps no field of its own for it.
	 */
	public OutOfCirculationHistoryPerCustomer(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getChargeType() {
		return chargeType;
	}

	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public long getCustNo() {
		return custNo;
	}

	public void setCustNo(long custNo) {
		this.custNo = custNo;
	}

	public long getCustomerLinkID() {
		return customerLinkID;
	}

	public void setCustomerLinkID(long customerLinkID) {
		this.customerLinkID = customerLinkID;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	/**
	 * Returns the stored Date itself rather than a copy, so a caller calling setTime on it changes
	 * this row's end date.
	 */
	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(double enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	public OutOfCircHistExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(OutOfCircHistExtraInfo extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public void setInvoiceBUCode(String invoiceBUCode) {
		this.invoiceBUCode = invoiceBUCode;
	}

	public String getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public void setInvoiceBUDesc(String invoiceBUDesc) {
		this.invoiceBUDesc = invoiceBUDesc;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public boolean isMinimumAmountCharged() {
		return minimumAmountCharged;
	}

	public void setMinimumAmountCharged(boolean minimumAmountCharged) {
		this.minimumAmountCharged = minimumAmountCharged;
	}

	/**
	 * Returns the stored Timestamp itself, so changes a caller makes to it, such as with setNanos,
	 * alter this row.
	 */
	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	public void setOutOfCircDate(Timestamp outOfCircDate) {
		this.outOfCircDate = outOfCircDate;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public void setProdDesc(String prodDesc) {
		this.prodDesc = prodDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Accepts any int, zero and negative values included; nothing here ties quantity to amount.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getRagReasonCode() {
		return ragReasonCode;
	}

	public void setRagReasonCode(String ragReasonCode) {
		this.ragReasonCode = ragReasonCode;
	}

	public String getRagReasonDesc() {
		return ragReasonDesc;
	}

	public void setRagReasonDesc(String ragReasonDesc) {
		this.ragReasonDesc = ragReasonDesc;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public void setReasonCodeDesc(String reasonCodeDesc) {
		this.reasonCodeDesc = reasonCodeDesc;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public String getRowcode() {
		return rowcode;
	}

	public void setRowcode(String rowcode) {
		this.rowcode = rowcode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Stored as given; this class checks it against no list of allowed values.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public double getTheoreticalPercentage() {
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(double theoreticalPercentage) {
		this.theoreticalPercentage = theoreticalPercentage;
	}

	public double getToBeChargePercentage() {
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(double toBeChargePercentage) {
		this.toBeChargePercentage = toBeChargePercentage;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public long getWearerNo() {
		return wearerNo;
	}

	public void setWearerNo(long wearerNo) {
		this.wearerNo = wearerNo;
	}
}
