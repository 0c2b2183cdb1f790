package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UniqueItemNonPool extends PersistentObject {

	private ActiveStockLocation activeStockLocation;
	private ArrayList allEmblems;
	private ArrayList<UniqueItemFlag> allUniqueItemActiveFlags;
	private ArrayList<UniqueItemFlag> allUniqueItemFlags;
	private String batchNumber;
	private BusinessUnit businessUnit;
	private Customer customer;
	private Department department;
	private String depositStockLocation;
	private long distributionPointID;
	private Date endDateFreeExtra;
	private FinishingMethod finishingMethod;
	private int garmentSequenceNumber;
	private int idCodeSequenceNumber;
	private UNKNOWN lastCustomer;
	private long lastDeliveryNoteNumber;
	private UNKNOWN lastDepartment;
	private Timestamp lastInScanDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmpLink;
	private int leaseWeeks;
	private Date movedDate;
	private WearerEmployment originalWearerEmployment;
	private WearerInventory originalWearerInventory;
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	private Customer relatedCustomer;
	private int repairsThisIssue;
	private int repairsTotal;
	private double replacementPrice;
	private UNKNOWN replacementWorkOrder;
	private WorkOrderLine replacementWorkOrderLine;
	private int residualValue;
	private double residualValueAmount;
	private int rewashThisIssue;
	private int rewashTotal;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Stay stay;
	private Timestamp stayChangeDate;
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private long uniqueItemPrimaryID;
	private UniqueItemRoute uniqueItemRoute;
	private int washesThisIssue;
	private int washesTotal;
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private WearerTempAssignment wearerTempAssignment;
	private boolean chargedForLoss;
	private boolean customerOwned;
	private boolean freeExtraGarment;
	private ArrayList<UniqueItemModification> allUniqueItemModifications;
	private boolean allowToReplaceInActivePLPC;
	private LabelLayout codeLabelLayout;
	private Date deliveryDate;
	private boolean deliveryFromStock;
	private Date itemInfoUpdateDate;
	private Timestamp lastOutScanDate;
	private LabelLayout nameLabelLayout;
	private UNKNOWN notDelivered;
	private UNKNOWN numberOfImages;
	private Date plannedDeliveryDate;
	private int poolItem;
	private boolean printNameLabelOnEmblemTempl;
	private int startRentFrom;
	private Timestamp statusChangeDate;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;

	public UniqueItemNonPool() {
		this(-1);
	}

	public UniqueItemNonPool(long id) {
		super(id);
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

	public ArrayList<UniqueItemFlag> getAllUniqueItemActiveFlags() {
		return allUniqueItemActiveFlags;
	}

	public void setAllUniqueItemActiveFlags(ArrayList<UniqueItemFlag> allUniqueItemActiveFlags) {
		this.allUniqueItemActiveFlags = allUniqueItemActiveFlags;
	}

	public ArrayList<UniqueItemFlag> getAllUniqueItemFlags() {
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(ArrayList<UniqueItemFlag> allUniqueItemFlags) {
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Department getDepartment() {
		return department;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public Date getEndDateFreeExtra() {
		return endDateFreeExtra;
	}

	public void setEndDateFreeExtra(Date endDateFreeExtra) {
		this.endDateFreeExtra = endDateFreeExtra;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public int getIdCodeSequenceNumber() {
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(int idCodeSequenceNumber) {
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	public UNKNOWN getLastCustomer() {
		return lastCustomer;
	}

	public long getLastDeliveryNoteNumber() {
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public UNKNOWN getLastDepartment() {
		return lastDepartment;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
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

	public int getLeaseWeeks() {
		return leaseWeeks;
	}

	public void setLeaseWeeks(int leaseWeeks) {
		this.leaseWeeks = leaseWeeks;
	}

	public Date getMovedDate() {
		return movedDate;
	}

	public void setMovedDate(Date movedDate) {
		this.movedDate = movedDate;
	}

	public WearerEmployment getOriginalWearerEmployment() {
		return originalWearerEmployment;
	}

	public void setOriginalWearerEmployment(WearerEmployment originalWearerEmployment) {
		this.originalWearerEmployment = originalWearerEmployment;
	}

	public WearerInventory getOriginalWearerInventory() {
		return originalWearerInventory;
	}

	public void setOriginalWearerInventory(WearerInventory originalWearerInventory) {
		this.originalWearerInventory = originalWearerInventory;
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

	public int getRepairsThisIssue() {
		return repairsThisIssue;
	}

	public void setRepairsThisIssue(int repairsThisIssue) {
		this.repairsThisIssue = repairsThisIssue;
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

	public UNKNOWN getReplacementWorkOrder() {
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(UNKNOWN replacementWorkOrder) {
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(int residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public int getRewashThisIssue() {
		return rewashThisIssue;
	}

	public void setRewashThisIssue(int rewashThisIssue) {
		this.rewashThisIssue = rewashThisIssue;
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

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo() {
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(UniqueItemFixedInfo uniqueItemFixedInfo) {
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public long getUniqueItemPrimaryID() {
		return uniqueItemPrimaryID;
	}

	public UniqueItemRoute getUniqueItemRoute() {
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute) {
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public int getWashesThisIssue() {
		return washesThisIssue;
	}

	public void setWashesThisIssue(int washesThisIssue) {
		this.washesThisIssue = washesThisIssue;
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

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public WearerTempAssignment getWearerTempAssignment() {
		return wearerTempAssignment;
	}

	public void setWearerTempAssignment(WearerTempAssignment wearerTempAssignment) {
		this.wearerTempAssignment = wearerTempAssignment;
	}

	public boolean isChargedForLoss() {
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss) {
		this.chargedForLoss = chargedForLoss;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isFreeExtraGarment() {
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment) {
		this.freeExtraGarment = freeExtraGarment;
	}

	public void setAllUniqueItemModifications(ArrayList<UniqueItemModification> allUniqueItemModifications) {
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC) {
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock) {
		this.deliveryFromStock = deliveryFromStock;
	}

	public void setItemInfoUpdateDate(Date itemInfoUpdateDate) {
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setNotDelivered(UNKNOWN notDelivered) {
		this.notDelivered = notDelivered;
	}

	public void setNumberOfImages(UNKNOWN numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public void setPoolItem(int poolItem) {
		this.poolItem = poolItem;
	}

	public void setPrintNameLabelOnEmblemTempl(boolean printNameLabelOnEmblemTempl) {
		this.printNameLabelOnEmblemTempl = printNameLabelOnEmblemTempl;
	}

	public void setStartRentFrom(int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}
}
