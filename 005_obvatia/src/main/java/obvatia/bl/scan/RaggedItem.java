/*
 * Holds the full record of an item, with room for a rag reason and rag timestamp. It also keeps
 * identifiers, product and size links, owner and wearer links, counters, and purchase and residual
 * value figures. As an IUniqueItem it resolves its product through productLink and its customer
 * from relatedCustomer. Three factory methods build new objects from the record: fixed info, a
 * pool item that takes the caller's status, stay and business unit, and a scan linked back by id.
 * None of the three changes this object's fields, so they can be called in any order and more than
 * once.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.UserSession;

import java.sql.Date;
import java.sql.Timestamp;

public class RaggedItem extends PersistentObject implements IUniqueItem {

	/**
	 * The business unit stored on this record. makeUniqueItem ignores it and uses the one passed
	 * in, and makeScan uses the session's.
	 */
	private BusinessUnit businessUnit;
	private Currency currency;
	/**
	 * Day counts are kept as stored; nothing here recomputes them from the dates.
	 */
	private int daysInCirculation;
	private int daysInStock;
	private DistributionPoint distributionPoint;
	/**
	 * Link objects like this one sit beside direct references. Only productLink and
	 * sizeDefinitionLink are read by the methods below.
	 */
	private DistributionPointLink distributionPointLink;
	private Date endDateFullRent;
	private FinishingMethod finishingMethod;
	private Date firstIssueDate;
	private int garmSequenceNumber;
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private WorkOrder issuedByWorkOrder;
	private DistributionPointLink lastDistributionPointLink;
	private Date lastIssueDate;
	private Date lastOnStockDate;
	/**
	 * Primitive ids like this one read 0 when never set, while replacementWorkOrderID and
	 * replacementWorkOrderNumber are Long and can be null.
	 */
	private long lossChargeInvoiceLineID;
	private Modification modification1;
	private Modification modification2;
	private Modification modification3;
	private int numberOfIssues;
	/**
	 * An int rather than a boolean; makeUniqueItem copies it unchanged into the new pool item.
	 */
	private int poolItem;
	/**
	 * makeUniqueItem does not read prevStatus and takes the previous status from its caller.
	 * prevStay, by contrast, is copied into both the new item and the scan.
	 */
	private Status prevStatus;
	private Stay prevStay;
	/**
	 * Primary and secondary IDs go unchanged into both the new pool item and the scan.
	 */
	private String primaryID;
	private ProductLink productLink;
	private Date purchaseDate;
	private PurchaseOrderLine purchaseOrderLine;
	private double purchasePrice;
	private QualityGrade qualityGrade;
	/**
	 * Neither makeFixedInfo, makeUniqueItem nor makeScan carries the rag reason or rag timestamp,
	 * so objects built from this record do not inherit them.
	 */
	private RagReason ragReason;
	private Timestamp ragTimestamp;
	private ReasonCode reasonCode;
	/**
	 * Returned by getCustomer and handed to the new pool item. relatedCustomerLink is a separate
	 * field that neither of them reads.
	 */
	private Customer relatedCustomer;
	private CustomerLink relatedCustomerLink;
	private int repairsTotal;
	private Long replacementWorkOrderID;
	private int resValueCharged;
	/**
	 * Residual value, its percentage and resValueCharged go into none of the three factory
	 * results.
	 */
	private double residualValue;
	private double residualValuePercentage;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private Supplier supplier;
	private String supplierDelNoteNumber;
	private int washesTotal;
	private WearerEmployment wearerEmployment;
	private WearerEmploymentLink wearerEmploymentLink;
	private long wearerInventoryCreditID;
	private boolean customerOwned;
	private WearerEmploymentLink lastWearerEmploymentLink;
	private Long replacementWorkOrderNumber;
	/**
	 * Written by setStatus. The factory methods take their status from parameters, not from this
	 * field.
	 */
	private Status status;

	public RaggedItem() {
		this(-1);
	}

	public RaggedItem(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getDaysInCirculation() {
		return daysInCirculation;
	}

	public void setDaysInCirculation(int daysInCirculation) {
		this.daysInCirculation = daysInCirculation;
	}

	public int getDaysInStock() {
		return daysInStock;
	}

	public void setDaysInStock(int daysInStock) {
		this.daysInStock = daysInStock;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getFirstIssueDate() {
		return firstIssueDate;
	}

	public void setFirstIssueDate(Date firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public int getGarmSequenceNumber() {
		return garmSequenceNumber;
	}

	public void setGarmSequenceNumber(int garmSequenceNumber) {
		this.garmSequenceNumber = garmSequenceNumber;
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

	public DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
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

	public WearerEmploymentLink getLastWearerEmpLink() {
		return lastWearerEmploymentLink;
	}

	public long getLossChargeInvoiceLineID() {
		return lossChargeInvoiceLineID;
	}

	public void setLossChargeInvoiceLineID(long lossChargeInvoiceLineID) {
		this.lossChargeInvoiceLineID = lossChargeInvoiceLineID;
	}

	public Modification getModification1() {
		return modification1;
	}

	public void setModification1(Modification modification1) {
		this.modification1 = modification1;
	}

	public Modification getModification2() {
		return modification2;
	}

	public void setModification2(Modification modification2) {
		this.modification2 = modification2;
	}

	public Modification getModification3() {
		return modification3;
	}

	public void setModification3(Modification modification3) {
		this.modification3 = modification3;
	}

	public int getNumberOfIssues() {
		return numberOfIssues;
	}

	public void setNumberOfIssues(int numberOfIssues) {
		this.numberOfIssues = numberOfIssues;
	}

	public int getPoolItem() {
		return poolItem;
	}

	public void setPoolItem(int poolItem) {
		this.poolItem = poolItem;
	}

	public Status getPrevStatus() {
		return prevStatus;
	}

	public void setPrevStatus(Status prevStatus) {
		this.prevStatus = prevStatus;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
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

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public Timestamp getRagTimestamp() {
		return ragTimestamp;
	}

	public void setRagTimestamp(Timestamp ragTimestamp) {
		this.ragTimestamp = ragTimestamp;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public CustomerLink getRelatedCustomerLink() {
		return relatedCustomerLink;
	}

	public void setRelatedCustomerLink(CustomerLink relatedCustomerLink) {
		this.relatedCustomerLink = relatedCustomerLink;
	}

	public int getRepairsTotal() {
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal) {
		this.repairsTotal = repairsTotal;
	}

	public Long getReplacementWorkOrderID() {
		return replacementWorkOrderID;
	}

	public void setReplacementWorkOrderID(Long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public int getResValueCharged() {
		return resValueCharged;
	}

	public void setResValueCharged(int resValueCharged) {
		this.resValueCharged = resValueCharged;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public int getRewashTotal() {
		return rewashTotal;
	}

	public void setRewashTotal(int rewashTotal) {
		this.rewashTotal = rewashTotal;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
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

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public long getWearerInventoryCreditID() {
		return wearerInventoryCreditID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID) {
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setLastWearerEmploymentLink(WearerEmploymentLink lastWearerEmploymentLink) {
		this.lastWearerEmploymentLink = lastWearerEmploymentLink;
	}

	public void setReplacementWorkOrderNumber(Long replacementWorkOrderNumber) {
		this.replacementWorkOrderNumber = replacementWorkOrderNumber;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public Product getProduct() {
		// Resolves the product through the link and gives null when no link is set, so IUniqueItem
		// callers must allow a null product.
		return productLink == null ? null : productLink.getProduct();
	}

	@Override
	public Customer getCustomer() {
		// The customer reported for IUniqueItem is relatedCustomer, not anything behind
		// relatedCustomerLink.
		return relatedCustomer;
	}

	/**
	 * The fixed info of a new item made from this ragged item: issue, purchase and supplier data
	 * carry over.
	 */
	public UniqueItemFixedInfo makeFixedInfo() {
		// A fresh object on each call, so two calls give separate results.
		UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
		fixedInfo.setCurrency(currency);
		fixedInfo.setEndDateFullRent(endDateFullRent);
		fixedInfo.setFirstIssueDate(firstIssueDate);
		fixedInfo.setHistReplacementPriceFirstUse(histReplacementPriceFirstUse);
		fixedInfo.setHistReplacementPriceLastUse(histReplacementPriceLastUse);
		fixedInfo.setIssuedByWorkOrder(issuedByWorkOrder);
		fixedInfo.setLastIssueDate(lastIssueDate);
		fixedInfo.setLastOnStockDate(lastOnStockDate);
		fixedInfo.setNumberOfIssues(numberOfIssues);
		fixedInfo.setPurchaseDate(purchaseDate);
		fixedInfo.setPurchaseOrderLine(purchaseOrderLine);
		fixedInfo.setPurchasePrice(purchasePrice);
		// Quality grade, reason code and the wearer inventory credit id also move across.
		// Identifiers, product, size and counters are left to makeUniqueItem, and no rag data is
		// copied.
		fixedInfo.setQualityGrade(qualityGrade);
		fixedInfo.setReasonCode(reasonCode);
		fixedInfo.setSupplier(supplier);
		fixedInfo.setSupplierDelNoteNumber(supplierDelNoteNumber);
		fixedInfo.setWearerInventoryCreditID(wearerInventoryCreditID);
		return fixedInfo;
	}

	/**
	 * A new pool item in stock made from this ragged item, keeping its codes, product, size and
	 * counters.
	 */
	public UniqueItemPool makeUniqueItem(Status status, Status prevStatus, Stay stay, BusinessUnit businessUnit) {
		// A fresh pool item on each call, filled only from this record's fields and the four
		// arguments.
		UniqueItemPool uniqueItem = new UniqueItemPool();
		uniqueItem.setPrimaryID(primaryID);
		uniqueItem.setSecondaryID(secondaryID);
		// Goes through getProduct, so a missing productLink gives the new item a null product
		// rather than throwing.
		uniqueItem.setProduct(getProduct());
		// Same null guard for size: with no sizeDefinitionLink the new item gets a null size
		// definition.
		uniqueItem.setSizeDefinition(sizeDefinitionLink == null ? null : sizeDefinitionLink.getSizeDefinition());
		uniqueItem.setFinishingMethod(finishingMethod);
		// Status, previous status, stay and business unit come from the arguments. prevStay alone
		// comes from this record, so it does not follow the stay argument.
		uniqueItem.setStatus(status);
		uniqueItem.setPrevStatus(prevStatus);
		uniqueItem.setStay(stay);
		uniqueItem.setPrevStay(prevStay);
		uniqueItem.setBusinessUnit(businessUnit);
		uniqueItem.setRelatedCustomer(relatedCustomer);
		uniqueItem.setCustomerOwned(customerOwned);
		uniqueItem.setPoolItem(poolItem);
		// Wash, repair and rewash totals carry on unchanged; for example, 40 washes here start the
		// new item at 40.
		uniqueItem.setWashesTotal(washesTotal);
		uniqueItem.setRepairsTotal(repairsTotal);
		uniqueItem.setRewashTotal(rewashTotal);
		// One Timestamp serves both change dates, so the status and stay change dates are equal to
		// the millisecond.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		uniqueItem.setStatusChangeDate(now);
		uniqueItem.setStayChangeDate(now);
		return uniqueItem;
	}

	/**
	 * A scan of this ragged item with the given transaction type, status and stay, time stamped
	 * now and booked on the session's business unit when a session is given.
	 */
	public Scan makeScan(UserSession session, long transactionTypeID, long statusID, long stayID) {
		Scan scan = new Scan();
		// Links back by id alone, read through getID at call time, so the scan points at whatever
		// id this record holds when called.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		// Status, stay and transaction type are built from the given ids alone through their id
		// constructors; for example, statusID 5 gives new Status(5).
		scan.setStatus(new Status(statusID));
		scan.setStay(new Stay(stayID));
		// prevStay is this record's, while the new stay is the one passed by id.
		scan.setPrevStay(prevStay);
		scan.setQualityGrade(qualityGrade);
		scan.setCustomerOwned(customerOwned);
		scan.setTransactionType(new TransactionType(transactionTypeID));
		// The scan time is taken at the call and has no tie to ragTimestamp.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		// Without a session the scan's business unit stays unset; this record's own businessUnit
		// is not used as a fallback.
		if (session != null) {
			scan.setBusinessUnit(session.getBusinessUnit());
		}
		return scan;
	}
}
