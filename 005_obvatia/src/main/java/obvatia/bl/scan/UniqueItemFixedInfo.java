/*
 * Holds the fixed record of one unique item: how and when it was bought, its issue history and
 * counters, prices, loss charging, quality, reason, remark and stock location. Every member is a
 * plain getter or setter with no checks or conversions, so the object is a container that other
 * code fills and reads. It also implements IUniqueItemFixedInfo. Setters store the given
 * references, so a Date or related object passed in stays shared with the caller.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;

import java.sql.Date;

public class UniqueItemFixedInfo extends PersistentObject implements IUniqueItemFixedInfo {

	/**
	 * The prices below are bare doubles with no unit of their own; this field is the only currency
	 * the record carries.
	 */
	private Currency currency;
	/**
	 * Counters default to 0 and accept any int, negatives included. Nothing here derives them from
	 * the dates.
	 */
	private int daysInCircPrevIssue;
	private int daysInStockPrevious;
	private Date endDateFullRent;
	private Date firstIssueDate;
	/**
	 * The first-use and last-use prices are separate snapshots; setting one never updates the
	 * other.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private WorkOrder issuedByWorkOrder;
	/**
	 * makeGDTransactionForIssue in UniqueItemNonPool reads a last issue date from the item's fixed
	 * info and copies it onto the transaction it builds.
	 */
	private Date lastIssueDate;
	private Date lastOnStockDate;
	/**
	 * lossChargeDate and lossChargeInvoiceLine are set independently, so either can be present
	 * without the other.
	 */
	private Date lossChargeDate;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private int numberOfIssues;
	/**
	 * purchaseDate, purchaseOrderLine, purchasePrice, supplier and supplierDelNoteNumber are set
	 * one by one; none of them fills in the others.
	 */
	private Date purchaseDate;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * This is a double, so amounts such as 0.1 are held in binary floating point, and sums can
	 * show small rounding errors.
	 */
	private double purchasePrice;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	private String remark;
	private StockRoomLocation stockRoomLocation;
	private Supplier supplier;
	private String supplierDelNoteNumber;
	/**
	 * Held as a plain id rather than an object, so an unset value reads as 0, not null.
	 */
	private long wearerInventoryCreditID;
	private boolean temporaryID;
	private boolean outOfService;

	/**
	 * Passes -1 as the id. All fields start at Java defaults: null, 0, 0.0 or false.
	 */
	public UniqueItemFixedInfo() {
		this(-1);
	}

	public UniqueItemFixedInfo(long id) {
		super(id);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue) {
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getDaysInStockPrevious() {
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious) {
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public Date getFirstIssueDate() {
		return firstIssueDate;
	}

	public void setFirstIssueDate(Date firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public double getHistReplacementPriceFirstUse() {
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse) {
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse() {
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse) {
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public WorkOrder getIssuedByWorkOrder() {
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(WorkOrder issuedByWorkOrder) {
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public Date getLastOnStockDate() {
		return lastOnStockDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate) {
		this.lastOnStockDate = lastOnStockDate;
	}

	public Date getLossChargeDate() {
		return lossChargeDate;
	}

	public void setLossChargeDate(Date lossChargeDate) {
		this.lossChargeDate = lossChargeDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public int getNumberOfIssues() {
		return numberOfIssues;
	}

	public void setNumberOfIssues(int numberOfIssues) {
		this.numberOfIssues = numberOfIssues;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public long getWearerInventoryCreditID() {
		return wearerInventoryCreditID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID) {
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public boolean isTemporaryID() {
		return temporaryID;
	}

	public void setTemporaryID(boolean temporaryID) {
		this.temporaryID = temporaryID;
	}

	public void setOutOfService(boolean outOfService) {
		this.outOfService = outOfService;
	}
}
