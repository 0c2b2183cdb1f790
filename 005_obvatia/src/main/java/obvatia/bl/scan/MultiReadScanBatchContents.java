/*
 * Holds one item read in a multi-read scan batch together with what was looked up for it. That
 * covers customer, product and size, finishing method, quality grade, status, stay, wearer
 * employment, unique-item and loan links, the last route, issue date and scan time, and any
 * exception reason. Three booleans mark the item as customer owned, an OR-pack item or a pool
 * item, and two longs hold an initial and a final time frame. Every field has a getter, and all
 * but distributionPoint also have a setter; each accessor just stores or returns the reference it
 * is given.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;

public class MultiReadScanBatchContents extends PersistentObject {

	private Customer customer;
	/**
	 * Only a getter is declared for this field, so this class never assigns it and
	 * getDistributionPoint returns null unless the value is filled by other means.
	 */
	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	/**
	 * The code read for the item, with secondaryID as a second identifier. Both are stored as
	 * given, with no trimming or format check.
	 */
	private String IDCode;
	private Route lastInRoute;
	/**
	 * lastIssueDate is a java.sql.Date, which holds a day, while lastScanTimestamp is a
	 * java.sql.Timestamp, which also keeps the time of day.
	 */
	private Date lastIssueDate;
	private Timestamp lastScanTimestamp;
	private MultiReadExceptionReason multiReadException;
	/**
	 * Assigned through setMultiReadScanBatch, which is declared at the end of the class, away from
	 * its getter.
	 */
	private MultiReadScanBatch multiReadScanBatch;
	private Product product;
	private ProductListPerCustomer productListPerCustomer;
	private QualityGrade qualityGrade;
	private Scan scan;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Stay stay;
	/**
	 * Starts at 0. It is an int here, unlike the String sub-batch number in
	 * MultiReadStackCheckStackContents.
	 */
	private int subBatchNumber;
	/**
	 * The two time-frame values are independent longs, and nothing here checks that
	 * timeFrameInitial is not greater than timeFrameFinal.
	 */
	private long timeFrameFinal;
	private long timeFrameInitial;
	/**
	 * Any int is accepted; the class holds no list of valid codes for this field.
	 */
	private int typePfMerchandise;
	/**
	 * Typed as UniqueItemNonPool, while poolItem is a separate flag, and the class does not check
	 * that the two agree.
	 */
	private UniqueItemNonPool uniqueItem;
	private String uniqueItemBatchNumber;
	private UnrelatedLoan unrelatedLoan;
	private WearerEmployment wearerEmployment;
	/**
	 * The three flags default to false and are set independently. Any combination can therefore be
	 * stored, for example customerOwned and poolItem both true.
	 */
	private boolean customerOwned;
	private boolean ORPackItem;
	private boolean poolItem;

	public MultiReadScanBatchContents() {
		// Passes -1 as the id; references start null, numbers at 0 and flags at false.
		this(-1);
	}

	public MultiReadScanBatchContents(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getIDCode() {
		return IDCode;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public Timestamp getLastScanTimestamp() {
		return lastScanTimestamp;
	}

	public void setLastScanTimestamp(Timestamp lastScanTimestamp) {
		this.lastScanTimestamp = lastScanTimestamp;
	}

	public MultiReadExceptionReason getMultiReadException() {
		return multiReadException;
	}

	public void setMultiReadException(MultiReadExceptionReason multiReadException) {
		this.multiReadException = multiReadException;
	}

	public MultiReadScanBatch getMultiReadScanBatch() {
		return multiReadScanBatch;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public Scan getScan() {
		return scan;
	}

	public void setScan(Scan scan) {
		this.scan = scan;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public int getSubBatchNumber() {
		return subBatchNumber;
	}

	public void setSubBatchNumber(int subBatchNumber) {
		this.subBatchNumber = subBatchNumber;
	}

	public long getTimeFrameFinal() {
		return timeFrameFinal;
	}

	public void setTimeFrameFinal(long timeFrameFinal) {
		this.timeFrameFinal = timeFrameFinal;
	}

	public long getTimeFrameInitial() {
		return timeFrameInitial;
	}

	public void setTimeFrameInitial(long timeFrameInitial) {
		this.timeFrameInitial = timeFrameInitial;
	}

	public int getTypePfMerchandise() {
		return typePfMerchandise;
	}

	public void setTypePfMerchandise(int typePfMerchandise) {
		this.typePfMerchandise = typePfMerchandise;
	}

	public UniqueItemNonPool getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItemNonPool uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public String getUniqueItemBatchNumber() {
		return uniqueItemBatchNumber;
	}

	public void setUniqueItemBatchNumber(String uniqueItemBatchNumber) {
		this.uniqueItemBatchNumber = uniqueItemBatchNumber;
	}

	public UnrelatedLoan getUnrelatedLoan() {
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isORPackItem() {
		return ORPackItem;
	}

	public void setORPackItem(boolean ORPackItem) {
		this.ORPackItem = ORPackItem;
	}

	public boolean isPoolItem() {
		return poolItem;
	}

	public void setPoolItem(boolean poolItem) {
		this.poolItem = poolItem;
	}

	public void setMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch) {
		this.multiReadScanBatch = multiReadScanBatch;
	}
}
