/*
 * Carries one restocking history row as flat values ready for display. These include customer,
 * wearer, product, size, reason, quality grade, workstation and stockroom codes, quantity, the
 * in-circulation date, and the out-of-circulation moment both as a timestamp and as year, week and
 * day numbers. They also include amounts with a currency, invoice data and two ownership flags.
 * The constructor sets all of them except the cost center code and description, which have their
 * own setters and getters. residualValue, sizeCode, chargeType and invoiceHeaderID are set by the
 * constructor but have no getter here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * One row of the restocking history: an item's out-of-circulation record with the names and codes
 * shown in the table, read in one query.
 */
public class OutOfCirculationRestockingHistoryDTO extends PersistentObject {

	private Timestamp outOfCircDate;
	private long custNo;
	private String custName;
	private long wearerNo;
	private String wearerName;
	private String primaryID;
	private String prodCode;
	private String prodDesc;
	private String reasonCode;
	private String reasonCodeDesc;
	private int quantity;
	private Date inCircDate;
	/**
	 * Year, week and day are stored as given next to outOfCircDate. Nothing here derives them from
	 * it or checks that they match.
	 */
	private int outOfCircYear;
	private int outOfCircWeek;
	private int outOfCircDay;
	private int status;
	private double residualValue;
	private String invoiceBUCode;
	private String invoiceBUDesc;
	private double amount;
	/**
	 * amount and residualValue are doubles with currencyCode as a separate string, and no currency
	 * rounding is applied here.
	 */
	private String currencyCode;
	private boolean customerOwned;
	private boolean customerRelated;
	private String sizeCode;
	private String sizeDesc;
	private String qualityGradeCode;
	private String workstationCode;
	private String stockroomCode;
	/**
	 * The lower-case n in invoicenumber carries into getInvoicenumber, so callers must use that
	 * exact spelling.
	 */
	private long invoicenumber;
	private int chargeType;
	private long invoiceHeaderID;
	private String costCenterCode;
	private String costCenterDesc;

	/**
	 * systemUserID and timestamp follow the id here, unlike OutOfCirculationHistoryDTO, where they
	 * come after status, so an argument list for one constructor cannot be reused for the other as
	 * it is. Adjacent values of one type compile in either order, so a swap lands silently in the
	 * wrong field. Examples are invoiceBUCode and invoiceBUDesc, or customerOwned and
	 * customerRelated.
	 */
	public OutOfCirculationRestockingHistoryDTO(long id, long systemUserID, Timestamp timestamp, Timestamp outOfCircDate, long custNo,
			String custName, long wearerNo, String wearerName, String primaryID, String prodCode, String prodDesc, String reasonCode,
			String reasonCodeDesc, int quantity, Date inCircDate, int outOfCircYear, int outOfCircWeek, int outOfCircDay, int status,
			double residualValue, String invoiceBUCode, String invoiceBUDesc, double amount, String currencyCode, boolean customerOwned,
			boolean customerRelated, String sizeCode, String sizeDesc, String qualityGradeCode, String workstationCode,
			String stockroomCode, long invoicenumber, int chargeType, long invoiceHeaderID) {
		super(id);
		// Handed to the inherited setters; this class keeps no fields of its own for them.
		setSystemUserID(systemUserID);
		setTimestamp(timestamp);
		this.outOfCircDate = outOfCircDate;
		this.custNo = custNo;
		this.custName = custName;
		this.wearerNo = wearerNo;
		this.wearerName = wearerName;
		this.primaryID = primaryID;
		this.prodCode = prodCode;
		this.prodDesc = prodDesc;
		this.reasonCode = reasonCode;
		this.reasonCodeDesc = reasonCodeDesc;
		this.quantity = quantity;
		this.inCircDate = inCircDate;
		this.outOfCircYear = outOfCircYear;
		this.outOfCircWeek = outOfCircWeek;
		this.outOfCircDay = outOfCircDay;
		this.status = status;
		this.residualValue = residualValue;
		this.invoiceBUCode = invoiceBUCode;
		this.invoiceBUDesc = invoiceBUDesc;
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.customerOwned = customerOwned;
		this.customerRelated = customerRelated;
		this.sizeCode = sizeCode;
		this.sizeDesc = sizeDesc;
		this.qualityGradeCode = qualityGradeCode;
		this.workstationCode = workstationCode;
		this.stockroomCode = stockroomCode;
		this.invoicenumber = invoicenumber;
		this.chargeType = chargeType;
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	public long getCustNo() {
		return custNo;
	}

	public String getCustName() {
		return custName;
	}

	public long getWearerNo() {
		return wearerNo;
	}

	public String getWearerName() {
		return wearerName;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public String getProdCode() {
		return prodCode;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public String getReasonCodeDesc() {
		return reasonCodeDesc;
	}

	public int getQuantity() {
		return quantity;
	}

	public Date getInCircDate() {
		return inCircDate;
	}

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public int getStatus() {
		return status;
	}

	public String getInvoiceBUCode() {
		return invoiceBUCode;
	}

	public String getInvoiceBUDesc() {
		return invoiceBUDesc;
	}

	public double getAmount() {
		return amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public String getStockroomCode() {
		return stockroomCode;
	}

	public long getInvoicenumber() {
		return invoicenumber;
	}

	/**
	 * Null until setCostCenterCode runs, since the constructor takes no cost center arguments.
	 */
	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public String getCostCenterDesc() {
		return costCenterDesc;
	}

	public void setCostCenterDesc(String costCenterDesc) {
		this.costCenterDesc = costCenterDesc;
	}
}
