package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.webservice.WebServiceTransaction;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class UniqueItem extends PersistentObject {

	private ActiveStockLocation activeStockLocation;
	private String allEmblems;
	private UNKNOWN allLostInPlantInfo;
	private ArrayList allRepairPointers;
	private ArrayList<UniqueItemFlag> allUniqueItemFlags;
	private ArrayList<UniqueItemModification> allUniqueItemModifications;
	private String batchNumber;
	private BusinessUnit businessUnit;
	private LabelLayout codeLabelLayout;
	private Customer customer;
	private UNKNOWN DTORelatedCustomer;
	private Department department;
	private long distributionPointID;
	private Date expirationDate;
	private int expirationDays;
	private FinishingMethod finishingMethod;
	private int idCodeSequenceNumber;
	private Date itemInfoUpdateDate;
	private UNKNOWN lastCustomer;
	private long lastDeliveryNoteNumber;
	private UNKNOWN lastDepartment;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Date lastSQLeaseDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmpLink;
	private int leaseWeeks;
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
	private long residualValue;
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
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private UniqueItemRoute uniqueItemRoute;
	private UnrelatedLoan unrelatedLoan;
	private int washesTotal;
	private WashingProcess washingProcess;
	private WebServiceTransaction webServiceTransaction;
	private boolean allowToReplaceInActivePLPC;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private boolean notDelivered;
	private boolean reissue;
	private boolean stockWithStandardSize;
	private ArrayList<UniqueItemFlag> allUniqueItemActiveFlags;
	private BusinessUnit internalProcessingBusinessUnit;
	private String remarkForRepairPointer;
	private WorkOrder stockDeliveryWorkOrder;

	public UniqueItem() {
		this(-1);
	}

	public UniqueItem(long id) {
		super(id);
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public String getAllEmblems() {
		return allEmblems;
	}

	public void setAllEmblems(String allEmblems) {
		this.allEmblems = allEmblems;
	}

	public UNKNOWN getAllLostInPlantInfo() {
		return allLostInPlantInfo;
	}

	public void setAllLostInPlantInfo(UNKNOWN allLostInPlantInfo) {
		this.allLostInPlantInfo = allLostInPlantInfo;
	}

	public ArrayList getAllRepairPointers() {
		return allRepairPointers;
	}

	public void setAllRepairPointers(ArrayList allRepairPointers) {
		this.allRepairPointers = allRepairPointers;
	}

	public ArrayList<UniqueItemFlag> getAllUniqueItemFlags() {
		return allUniqueItemFlags;
	}

	public void setAllUniqueItemFlags(ArrayList<UniqueItemFlag> allUniqueItemFlags) {
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	public ArrayList<UniqueItemModification> getAllUniqueItemModifications() {
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(ArrayList<UniqueItemModification> allUniqueItemModifications) {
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

	public Customer getCustomer() {
		return customer;
	}

	public UNKNOWN getDTORelatedCustomer() {
		return DTORelatedCustomer;
	}

	public Department getDepartment() {
		return department;
	}

	public long getDistributionPointID() {
		return distributionPointID;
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

	public int getLeaseWeeks() {
		return leaseWeeks;
	}

	public void setLeaseWeeks(int leaseWeeks) {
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

	public long getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(long residualValue) {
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

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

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
}
