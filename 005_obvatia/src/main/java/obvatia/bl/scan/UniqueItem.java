/*
 * Abstract base of a tracked unique item. It holds identity codes, product and size, status and
 * stay with their previous values and change times, counters, customer and wearer links, and an
 * optional fixed-info reference. The one abstract method, getDistributionPoint, is left to
 * subclasses; getCustomer, getDepartment and getDistributionPointID all derive from it. The make
 * methods turn the item's current fields and fixed info into new Scan, history and RaggedItem
 * records, and add the session's business unit when a session is given.
 * createWebServiceTransaction is the one method beyond setters that replaces state on the item
 * itself.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dto.DTONumber;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public abstract class UniqueItem extends PersistentObject implements IUniqueItem {

	private ActiveStockLocation activeStockLocation;
	/**
	 * A raw, untyped list, so the compiler checks no element types and readers must cast. The same
	 * holds for allRepairPointers and allUniqueItemFlags.
	 */
	private ArrayList allEmblems;
	private List<UniqueItemLostInPlant> allLostInPlantInfo;
	private ArrayList allRepairPointers;
	private List allUniqueItemFlags;
	/**
	 * Read by isStockWithStandardSize, where null counts the same as having no modifications.
	 */
	private List<UniqueItemModification> allUniqueItemModifications;
	private String batchNumber;
	private BusinessUnit businessUnit;
	private LabelLayout codeLabelLayout;
	private DTONumber DTORelatedCustomer;
	private Date expirationDate;
	private int expirationDays;
	private FinishingMethod finishingMethod;
	private int idCodeSequenceNumber;
	private Date itemInfoUpdateDate;
	/**
	 * Stored apart from getCustomer, which derives the customer from the distribution point and
	 * never reads this field.
	 */
	private Customer lastCustomer;
	private long lastDeliveryNoteNumber;
	private Department lastDepartment;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Date lastSQLeaseDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmpLink;
	/**
	 * A boxed Integer, so it can be null, unlike the int counters. Unboxing a null value into an
	 * int throws NullPointerException.
	 */
	private Integer leaseWeeks;
	private Date plannedDeliveryDate;
	private ProductListPerCustomer plpc;
	private int poolItem;
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	private Customer relatedCustomer;
	private int repairsTotal;
	private double replacementPrice;
	private WorkOrder replacementWorkOrder;
	private double residualValue;
	private double residualValueAmount;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private int startRentFrom;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private StockTransferUniqueItem stockTransferUniqueItem;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private UniqueBundle uniqueBundle;
	/**
	 * Optional. Every make method checks it for null and, without it, leaves grade, rent, purchase
	 * and supplier data unset or null on the record it builds.
	 */
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private UniqueItemRoute uniqueItemRoute;
	private UnrelatedLoan unrelatedLoan;
	private int washesTotal;
	private WashingProcess washingProcess;
	/**
	 * Has no setter. It is replaced only by createWebServiceTransaction and the copy constructor.
	 */
	private WebServiceTransaction webServiceTransaction;
	private boolean allowToReplaceInActivePLPC;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private boolean notDelivered;
	private boolean reissue;
	/**
	 * A typed list kept apart from the raw allUniqueItemFlags. Nothing here fills one from the
	 * other.
	 */
	private ArrayList<UniqueItemFlag> allUniqueItemActiveFlags;
	private BusinessUnit internalProcessingBusinessUnit;
	private String remarkForRepairPointer;
	private WorkOrder stockDeliveryWorkOrder;
	private boolean lost;

	public UniqueItem() {
		// Passes ID -1 to the superclass. makeScan, makeRaggedItem and createWebServiceTransaction
		// copy whatever getID returns, so records made before a real ID is set carry -1.
		this(-1);
	}

	public UniqueItem(long id) {
		super(id);
	}

	/**
	 * A copy of another item's unique item data, with its ID.
	 */
	protected UniqueItem(UniqueItem other) {
		// Only the ID reaches the superclass constructor. Any other superclass state of other is
		// not copied here.
		super(other.getID());
		// This is a shallow copy: lists and referenced objects are shared, so adding to other's
		// allEmblems or changing its fixed info also shows in this copy. Each field declared above
		// is assigned exactly once below, so a new field must be added here too, or copies will
		// hold its default value.
		this.activeStockLocation = other.activeStockLocation;
		this.allEmblems = other.allEmblems;
		this.allLostInPlantInfo = other.allLostInPlantInfo;
		this.allRepairPointers = other.allRepairPointers;
		this.allUniqueItemFlags = other.allUniqueItemFlags;
		this.allUniqueItemModifications = other.allUniqueItemModifications;
		this.batchNumber = other.batchNumber;
		this.businessUnit = other.businessUnit;
		this.codeLabelLayout = other.codeLabelLayout;
		this.DTORelatedCustomer = other.DTORelatedCustomer;
		this.expirationDate = other.expirationDate;
		this.expirationDays = other.expirationDays;
		this.finishingMethod = other.finishingMethod;
		this.idCodeSequenceNumber = other.idCodeSequenceNumber;
		this.itemInfoUpdateDate = other.itemInfoUpdateDate;
		this.lastCustomer = other.lastCustomer;
		this.lastDeliveryNoteNumber = other.lastDeliveryNoteNumber;
		this.lastDepartment = other.lastDepartment;
		this.lastDistributionPoint = other.lastDistributionPoint;
		this.lastInScanDate = other.lastInScanDate;
		this.lastOutScanDate = other.lastOutScanDate;
		this.lastSQLeaseDate = other.lastSQLeaseDate;
		this.lastScanDate = other.lastScanDate;
		this.lastWearerEmpLink = other.lastWearerEmpLink;
		this.leaseWeeks = other.leaseWeeks;
		this.plannedDeliveryDate = other.plannedDeliveryDate;
		this.plpc = other.plpc;
		this.poolItem = other.poolItem;
		this.prevStatus = other.prevStatus;
		this.prevStay = other.prevStay;
		this.primaryID = other.primaryID;
		this.product = other.product;
		this.relatedCustomer = other.relatedCustomer;
		this.repairsTotal = other.repairsTotal;
		this.replacementPrice = other.replacementPrice;
		this.replacementWorkOrder = other.replacementWorkOrder;
		this.residualValue = other.residualValue;
		this.residualValueAmount = other.residualValueAmount;
		this.rewashTotal = other.rewashTotal;
		this.secondaryID = other.secondaryID;
		this.sizeDefinition = other.sizeDefinition;
		this.startRentFrom = other.startRentFrom;
		this.status = other.status;
		this.statusChangeDate = other.statusChangeDate;
		this.stay = other.stay;
		this.stayChangeDate = other.stayChangeDate;
		this.stockTransferUniqueItem = other.stockTransferUniqueItem;
		this.substituteProduct = other.substituteProduct;
		this.substituteSizeDefinition = other.substituteSizeDefinition;
		this.substituteWorkOrderLine = other.substituteWorkOrderLine;
		this.uniqueBundle = other.uniqueBundle;
		this.uniqueItemFixedInfo = other.uniqueItemFixedInfo;
		this.uniqueItemRoute = other.uniqueItemRoute;
		this.unrelatedLoan = other.unrelatedLoan;
		this.washesTotal = other.washesTotal;
		this.washingProcess = other.washingProcess;
		this.webServiceTransaction = other.webServiceTransaction;
		this.allowToReplaceInActivePLPC = other.allowToReplaceInActivePLPC;
		this.customerOwned = other.customerOwned;
		this.deliveryFromStock = other.deliveryFromStock;
		this.notDelivered = other.notDelivered;
		this.reissue = other.reissue;
		this.allUniqueItemActiveFlags = other.allUniqueItemActiveFlags;
		this.internalProcessingBusinessUnit = other.internalProcessingBusinessUnit;
		this.remarkForRepairPointer = other.remarkForRepairPointer;
		this.stockDeliveryWorkOrder = other.stockDeliveryWorkOrder;
		this.lost = other.lost;
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public ArrayList getAllEmblems() {
		return allEmblems;
	}

	public void setAllEmblems(ArrayList allEmblems) {
		this.allEmblems = allEmblems;
	}

	public List<UniqueItemLostInPlant> getAllLostInPlantInfo() {
		return allLostInPlantInfo;
	}

	public void setAllLostInPlantInfo(List<UniqueItemLostInPlant> allLostInPlantInfo) {
		this.allLostInPlantInfo = allLostInPlantInfo;
	}

	public ArrayList getAllRepairPointers() {
		return allRepairPointers;
	}

	public void setAllRepairPointers(ArrayList allRepairPointers) {
		this.allRepairPointers = allRepairPointers;
	}

	public List getAllUniqueItemFlags() {
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(List allUniqueItemFlags) {
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	public List<UniqueItemModification> getAllUniqueItemModifications() {
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(List<UniqueItemModification> allUniqueItemModifications) {
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	/**
	 * The customer and department follow from the distribution point the item belongs to.
	 */
	public Customer getCustomer() {
		// Walks from distribution point to department to customer and returns null at the first
		// missing link. For example, an item whose distribution point has no department yields
		// null.
		Department department = getDepartment();
		return department == null ? null : department.getCustomer();
	}

	public DTONumber getDTORelatedCustomer() {
		return DTORelatedCustomer;
	}

	public Department getDepartment() {
		// Calls the abstract getDistributionPoint on every call rather than caching it, so the
		// subclass's current answer is used each time.
		DistributionPoint distributionPoint = getDistributionPoint();
		return distributionPoint == null ? null : distributionPoint.getDepartment();
	}

	/**
	 * A pool item belongs to its own distribution point, an item of a wearer to the wearer's.
	 */
	public abstract DistributionPoint getDistributionPoint();

	public long getDistributionPointID() {
		// -1 stands for no distribution point, the same value the no-argument constructors pass as
		// an ID.
		DistributionPoint distributionPoint = getDistributionPoint();
		return distributionPoint == null ? -1 : distributionPoint.getID();
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public int getExpirationDays() {
		return expirationDays;
	}

	public void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getIdCodeSequenceNumber() {
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(int idCodeSequenceNumber) {
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	public Date getItemInfoUpdateDate() {
		return itemInfoUpdateDate;
	}

	public void setItemInfoUpdateDate(Date itemInfoUpdateDate) {
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public Customer getLastCustomer() {
		return lastCustomer;
	}

	public long getLastDeliveryNoteNumber() {
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public Department getLastDepartment() {
		return lastDepartment;
	}

	public DistributionPoint getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public Date getLastSQLeaseDate() {
		return lastSQLeaseDate;
	}

	public void setLastSQLeaseDate(Date lastSQLeaseDate) {
		this.lastSQLeaseDate = lastSQLeaseDate;
	}

	public Timestamp getLastScanDate() {
		return lastScanDate;
	}

	public void setLastScanDate(Timestamp lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	public WearerEmploymentLink getLastWearerEmpLink() {
		return lastWearerEmpLink;
	}

	public void setLastWearerEmpLink(WearerEmploymentLink lastWearerEmpLink) {
		this.lastWearerEmpLink = lastWearerEmpLink;
	}

	public Integer getLeaseWeeks() {
		return leaseWeeks;
	}

	public void setLeaseWeeks(Integer leaseWeeks) {
		this.leaseWeeks = leaseWeeks;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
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

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public int getRepairsTotal() {
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal) {
		this.repairsTotal = repairsTotal;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public WorkOrder getReplacementWorkOrder() {
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(WorkOrder replacementWorkOrder) {
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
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

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStartRentFrom() {
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public StockTransferUniqueItem getStockTransferUniqueItem() {
		return stockTransferUniqueItem;
	}

	public void setStockTransferUniqueItem(StockTransferUniqueItem stockTransferUniqueItem) {
		this.stockTransferUniqueItem = stockTransferUniqueItem;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine() {
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo() {
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(UniqueItemFixedInfo uniqueItemFixedInfo) {
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public UniqueItemRoute getUniqueItemRoute() {
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute) {
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public UnrelatedLoan getUnrelatedLoan() {
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(UnrelatedLoan unrelatedLoan) {
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WebServiceTransaction getWebServiceTransaction() {
		return webServiceTransaction;
	}

	public boolean isAllowToReplaceInActivePLPC() {
		return allowToReplaceInActivePLPC;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC) {
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isDeliveryFromStock() {
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock) {
		this.deliveryFromStock = deliveryFromStock;
	}

	public boolean isNotDelivered() {
		return notDelivered;
	}

	public boolean isReissue() {
		return reissue;
	}

	public void setReissue(boolean reissue) {
		this.reissue = reissue;
	}

	/** Kept in the stock of the standard size unless a modification of the item is not (as the stock quantity counts it). */
	public boolean isStockWithStandardSize() {
		// A null list and an empty list both give true, since allMatch on an empty stream is true.
		// A single modification answering false makes the result false: answers true, false give
		// false.
		return allUniqueItemModifications == null || allUniqueItemModifications.stream().allMatch(UniqueItemModification::isStockWithStandardSize);
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show here.
	 */
	public void setAllUniqueItemActiveFlags(ArrayList<UniqueItemFlag> allUniqueItemActiveFlags) {
		this.allUniqueItemActiveFlags = allUniqueItemActiveFlags;
	}

	public void setInternalProcessingBusinessUnit(BusinessUnit internalProcessingBusinessUnit) {
		this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
	}

	public void setRemarkForRepairPointer(String remarkForRepairPointer) {
		this.remarkForRepairPointer = remarkForRepairPointer;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder) {
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	public String getRemarkForRepairPointer() {
		return remarkForRepairPointer;
	}

	public void setLost(boolean lost) {
		this.lost = lost;
	}

	/**
	 * A scan of this item as it is now, with the given transaction type, booked on the session's
	 * business unit when a session is given.
	 */
	public Scan makeScan(UserSession session, long transactionTypeID) {
		// The base scan already carries the item's codes, links, status, stay and timestamp; this
		// overload adds only the transaction type and business unit.
		Scan scan = makeScan();
		// The type is a new TransactionType built from the ID alone, with a null factory
		// description. Code that needs its descriptions must obtain the full type elsewhere.
		scan.setTransactionType(new TransactionType(transactionTypeID));
		// Without a session, the scan's business unit stays as makeScan left it, which is unset.
		if (session != null) {
			scan.setBusinessUnit(session.getBusinessUnit());
		}
		return scan;
	}

	/**
	 * The out-of-circulation record of this item for the given rag reason, dated now.
	 */
	public OutOfCirculationHistory makeOutOfCirculationHistory(UserSession session, RagReason ragReason, String workstationCode) {
		// Today and the timestamp below come from two separate clock reads, so across midnight
		// they can fall on different days. The year, week and day fields all derive from this one
		// today value.
		Date today = new Date(System.currentTimeMillis());
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		// The history holds this item object itself, plus a copy of the primary ID as it is at
		// this call.
		history.setUniqueItem(this);
		history.setPrimaryID(primaryID);
		history.setOutOfCircDate(new Timestamp(System.currentTimeMillis()));
		history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(today));
		history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(today));
		history.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(today));
		history.setRagReason(ragReason);
		// Each out-of-circulation record counts a single item.
		history.setQuantity(1);
		// The customer is derived through the distribution point, not taken from lastCustomer, so
		// an item without a distribution point records a null customer.
		history.setCustomer(getCustomer());
		history.setProduct(getProduct());
		history.setSizeDefinition(getSizeDefinition());
		history.setCustomerOwned(customerOwned);
		history.setWorkstationCode(workstationCode);
		// Without fixed info, the quality grade and end date of full rent stay unset.
		if (getUniqueItemFixedInfo() != null) {
			history.setQualityGrade(getUniqueItemFixedInfo().getQualityGrade());
			history.setEndDateFullRent(getUniqueItemFixedInfo().getEndDateFullRent());
		}
		// The processing business unit is the session's, not the item's own businessUnit field.
		if (session != null) {
			history.setProcessBusinessUnit(session.getBusinessUnit());
		}
		return history;
	}

	/**
	 * Prepares the web service transaction that reports this item: action "A" added, "U" updated
	 * or "D" deleted, with the scan that caused it (-1 for none).
	 */
	public void createWebServiceTransaction(String action, long scanID) {
		// Replaces any transaction already held, so after two calls only the second remains. The
		// record ID is the current getID, which is -1 on an item created without an ID.
		webServiceTransaction = new WebServiceTransaction();
		webServiceTransaction.setRecordID(getID());
		webServiceTransaction.setAction(action);
		webServiceTransaction.setScanID(scanID);
	}

	public void setDTORelatedCustomer(DTONumber DTORelatedCustomer) {
		this.DTORelatedCustomer = DTORelatedCustomer;
	}

	/**
	 * The issue record of this item for its own customer.
	 */
	public IssueHistory makeIssueHistory(UserSession session, Date issueDate, long requestedGradeID, boolean freeOfCharge) {
		// Passes the customer derived from the distribution point, which may be null. The other
		// overload records a customer chosen by the caller.
		return makeIssueHistory(session, issueDate, getCustomer(), requestedGradeID, freeOfCharge);
	}

	/**
	 * The issue record of this item: one item issued on the given date (null while the rent has
	 * not started), with its current grade and the requested grade.
	 */
	public IssueHistory makeIssueHistory(UserSession session, Date issueDate, Customer customer, long requestedGradeID, boolean freeOfCharge) {
		IssueHistory issueHistory = new IssueHistory();
		// Links the history to this item object and copies its product and size as they are now.
		issueHistory.setUniqueItem(this);
		issueHistory.setCustomer(customer);
		// The related customer comes from the item's field, while the customer comes from the
		// caller, so the two can differ.
		issueHistory.setRelatedCustomer(getRelatedCustomer());
		issueHistory.setDistributionPoint(getDistributionPoint());
		issueHistory.setProduct(getProduct());
		issueHistory.setSizeDefinition(getSizeDefinition());
		issueHistory.setIssueDate(issueDate);
		issueHistory.setQuantity(1);
		issueHistory.setFreeOfCharge(freeOfCharge);
		if (getUniqueItemFixedInfo() != null) {
			// The issue grade is the grade the item has now in its fixed info. Without fixed info
			// it stays unset.
			issueHistory.setIssueGrade(getUniqueItemFixedInfo().getQualityGrade());
		}
		// IDs of 0 or below mean no requested grade. For 0 the original grade is null; for 7 it is
		// a new QualityGrade carrying only ID 7.
		issueHistory.setOriginalGrade(requestedGradeID > 0 ? new QualityGrade(requestedGradeID) : null);
		// Without a session, the processing business unit stays unset.
		if (session != null) {
			issueHistory.setProcessBusinessUnit(session.getBusinessUnit());
		}
		return issueHistory;
	}

	public ArrayList<UniqueItemFlag> getAllUniqueItemActiveFlags() {
		return allUniqueItemActiveFlags;
	}

	/**
	 * A scan of this item as it is now, time stamped now; the caller sets the transaction type.
	 */
	public Scan makeScan() {
		Scan scan = new Scan();
		// The item, product and size are linked by ID through new link objects rather than by the
		// objects themselves. An item without a product or size gets a null link instead of
		// failing.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		scan.setProductLink(product == null ? null : new ProductLink(product.getID()));
		scan.setSizeDefinitionLink(sizeDefinition == null ? null : new SizeDefinitionLink(sizeDefinition.getID()));
		// Status, stay and previous stay are passed by reference, so the scan keeps these objects
		// even if the item's fields later point to others.
		scan.setStatus(status);
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		// Null when the item has no fixed info.
		scan.setQualityGrade(getUniqueItemFixedInfo() == null ? null : getUniqueItemFixedInfo().getQualityGrade());
		scan.setWashingProcess(washingProcess);
		scan.setCustomerOwned(customerOwned);
		scan.setBatchnumber(batchNumber);
		// Stamped when this method runs, not when the scan is stored.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		return scan;
	}

	/**
	 * The record of receiving this item in stock from a purchase order line.
	 */
	public ReceiveInStockHistory makeReceiveInStockHistory(UserSession session, PurchaseOrderLine purchaseOrderLine, int receiptNumber, String supplierDelNoteNumber) {
		// Unlike the other records built here, no link to this item is set. The history carries
		// only the item's product, size, customer, ownership and grade.
		ReceiveInStockHistory history = new ReceiveInStockHistory();
		history.setPurchaseOrderLine(purchaseOrderLine);
		history.setReceiptNumber(receiptNumber);
		history.setSupplierDelNoteNumber(supplierDelNoteNumber);
		history.setProduct(getProduct());
		history.setSizeDefinition(getSizeDefinition());
		history.setCustomer(getCustomer());
		history.setCustomerOwned(isCustomerOwned());
		history.setQuantity(1);
		// The receive date is today from the system clock, not a parameter, so a receipt for
		// another day needs the caller to overwrite it.
		history.setReceiveDate(new Date(System.currentTimeMillis()));
		if (getUniqueItemFixedInfo() != null) {
			history.setQualityGrade(getUniqueItemFixedInfo().getQualityGrade());
		}
		if (session != null) {
			history.setProcessBusinessUnit(session.getBusinessUnit());
		}
		return history;
	}

	/**
	 * The ragged item this item becomes, ragged now for the reason: codes, product, status,
	 * counters and the fixed info (issue, purchase and supplier data) carry over.
	 */
	public RaggedItem makeRaggedItem(RagReason ragReason) {
		// a ragged item keeps the ID of its item, as the links to the item (scans) stay valid
		RaggedItem rag = new RaggedItem(getID());
		// Both codes carry over unchanged, so the rag can still be found by the labels the item
		// had.
		rag.setPrimaryID(getPrimaryID());
		rag.setSecondaryID(getSecondaryID());
		rag.setRagReason(ragReason);
		rag.setRagTimestamp(new Timestamp(System.currentTimeMillis()));
		// The item's current status and stay, not its prevStatus and prevStay, become the rag's
		// previous status and stay.
		rag.setPrevStatus(getStatus());
		rag.setPrevStay(getStay());
		// Product and size are kept as ID links; a missing product or size gives a null link.
		rag.setProductLink(getProduct() == null ? null : new ProductLink(getProduct().getID()));
		rag.setSizeDefinitionLink(getSizeDefinition() == null ? null : new SizeDefinitionLink(getSizeDefinition().getID()));
		rag.setFinishingMethod(getFinishingMethod());
		rag.setPoolItem(getPoolItem());
		rag.setBusinessUnit(getBusinessUnit());
		// Only the related customer's ID is kept, through a CustomerLink. A missing related
		// customer gives a null link.
		rag.setRelatedCustomerLink(getRelatedCustomer() == null ? null : new CustomerLink(getRelatedCustomer().getID()));
		rag.setCustomerOwned(isCustomerOwned());
		// The wash, repair and rewash counts are copied as ints at this moment, so later changes
		// to the item do not reach the rag.
		rag.setWashesTotal(getWashesTotal());
		rag.setRepairsTotal(getRepairsTotal());
		rag.setRewashTotal(getRewashTotal());
		UniqueItemFixedInfo info = getUniqueItemFixedInfo();
		// Without fixed info, the purchase, supplier, stock, issue, rent, grade and price data
		// below stay unset on the rag.
		if (info != null) {
			rag.setPurchaseDate(info.getPurchaseDate());
			rag.setPurchasePrice(info.getPurchasePrice());
			rag.setPurchaseOrderLine(info.getPurchaseOrderLine());
			rag.setSupplier(info.getSupplier());
			rag.setSupplierDelNoteNumber(info.getSupplierDelNoteNumber());
			rag.setLastOnStockDate(info.getLastOnStockDate());
			rag.setFirstIssueDate(info.getFirstIssueDate());
			rag.setLastIssueDate(info.getLastIssueDate());
			rag.setNumberOfIssues(info.getNumberOfIssues());
			rag.setEndDateFullRent(info.getEndDateFullRent());
			rag.setQualityGrade(info.getQualityGrade());
			rag.setIssuedByWorkOrder(info.getIssuedByWorkOrder());
			rag.setHistReplacementPriceFirstUse(info.getHistReplacementPriceFirstUse());
			rag.setHistReplacementPriceLastUse(info.getHistReplacementPriceLastUse());
			rag.setWearerInventoryCreditID(info.getWearerInventoryCreditID());
			// -1 records that there is no loss charge invoice line.
			rag.setLossChargeInvoiceLineID(info.getLossChargeInvoiceLine() == null ? -1 : info.getLossChargeInvoiceLine().getID());
		}
		return rag;
	}

	/**
	 * The stock history of this one item leaving the stock room of its location now, processed by
	 * the business unit, for the rag reason.
	 */
	public OutOfStockHistory makeOutOfStockHistory(BusinessUnit processedBusinessUnit, RagReason ragReason) {
		// Fixed info and location are each checked for null. Missing fixed info yields a null
		// stock room, reason code, grade and supplier; a missing location nulls only the stock
		// room.
		UniqueItemFixedInfo info = getUniqueItemFixedInfo();
		StockRoomLocation location = info == null ? null : info.getStockRoomLocation();
		// The record gets the related customer from the field, not the customer that getCustomer
		// derives from the distribution point.
		OutOfStockHistory history = new OutOfStockHistory(processedBusinessUnit, location == null ? null : location.getStockRoom(),
				info == null ? null : info.getReasonCode(), getRelatedCustomer(), getProduct(), getSizeDefinition(),
				info == null ? null : info.getQualityGrade(), isCustomerOwned(), 1);
		// The item link, supplier and rag reason are set after construction; the supplier is null
		// without fixed info.
		history.setUniqueitem(this);
		history.setSupplier(info == null ? null : info.getSupplier());
		history.setRagReason(ragReason);
		return history;
	}
}
