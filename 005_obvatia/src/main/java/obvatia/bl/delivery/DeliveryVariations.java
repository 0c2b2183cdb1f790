/*
 * Carries one delivery variation as a flat record: the article it concerns (product, size
 * definition, finishing method), the distribution point, delivery scheme and delivery date, the
 * amount, and the packing notes, departments, business units and reason codes tied to it. It holds
 * no logic and checks nothing between fields; each setter stores its argument as given. Several
 * pairs sit side by side and must not be mixed up: packingNote and causeNote, plantDepartment and
 * oldPlantDepartment, processingBusinessUnit and internalBusinessUnit, reasonCode and
 * adjustmentReason.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;

import java.sql.Date;

public class DeliveryVariations extends PersistentObject {

	/**
	 * A second ReasonCode apart from reasonCode; the two are set and read independently.
	 */
	private ReasonCode adjustmentReason;
	/**
	 * A plain int with no bounds check, so zero and negative amounts are stored as given;
	 * originalAmount is a separate field that setAmount does not touch.
	 */
	private int amount;
	/**
	 * Separate from packingNote; setting one leaves the other as it was.
	 */
	private PackingNote causeNote;
	/**
	 * java.sql.Date holds a date without a time of day. Like the other Date fields here, it stays
	 * null until set.
	 */
	private Date chargeStartDate;
	private CleanroomBatch cleanroomBatch;
	private int delOnPNL;
	private Date deliveryDate;
	/**
	 * Delivery scheme and distribution point are separate references; setting one does not derive
	 * or check the other.
	 */
	private DeliveryScheme deliveryScheme;
	private DistributionPoint distributionPoint;
	private Date endDate;
	private FinishingMethod finishingMethod;
	private BusinessUnit internalBusinessUnit;
	private int normStockLevel;
	/**
	 * Kept next to plantDepartment, and neither setter changes the other, so both values can be
	 * carried at once.
	 */
	private PlantDepartment oldPlantDepartment;
	private int origin;
	/**
	 * Not tied to addToExistingPN: setting that flag leaves this reference unchanged, and the
	 * other way round.
	 */
	private PackingNote packingNote;
	private PlantDepartment plantDepartment;
	/**
	 * A boxed Double, so unlike the int fields it can be null; callers unboxing getPrice into a
	 * double must handle that case.
	 */
	private Double price;
	/**
	 * Processing and internal business units are stored independently, and either may be null.
	 */
	private BusinessUnit processingBusinessUnit;
	private int processingPrio;
	/**
	 * Product, size definition and finishing method are set one by one; nothing here keeps them
	 * consistent with each other.
	 */
	private Product product;
	private ProductConversionCPL productConversionCPL;
	private ReasonCode reasonCode;
	private String reference;
	private int scrutinyStatus;
	private SizeDefinition sizeDefinition;
	private Date soilCountDate;
	private int soilCountSubType;
	/**
	 * Stock count date and quantity are set by separate calls, so a quantity can be present with a
	 * null date, or the reverse.
	 */
	private Date stockCountDate;
	private int stockCountQty;
	/**
	 * Stays null unless setWebOrderLine is called; no other setter fills it.
	 */
	private WebOrderLine webOrderLine;
	/**
	 * All boolean flags start false until their setters run, so a fresh instance reports none of
	 * them as set.
	 */
	private boolean addToExistingPN;
	private boolean fixedAmount;
	private boolean onlyProcessed;
	private boolean outstanding;
	private boolean processed;
	private boolean updateRentQty;
	/**
	 * Like the other int fields, these start at 0 and change only through their own setters.
	 */
	private int averageLastXWeeks;
	private int avgDeliveredQty;
	private int billingMethod;
	/**
	 * A short, so an int count must be cast before setCountSequence is called. Values beyond 32767
	 * wrap when cast; for example, 32768 becomes -32768.
	 */
	private short countSequence;
	private int netQty;
	private int permanentCircInv;
	private boolean productPutupTypeBulk;
	private int rqaDTO;
	private boolean samePlantAsPlantDepartmentFromWorkstation;
	private boolean multipleDVLines;
	/**
	 * Held apart from amount: setOriginalAmount does not change amount, and setAmount does not
	 * change this field.
	 */
	private int originalAmount;

	/**
	 * Passes ID -1 to the one-argument constructor, which hands it to PersistentObject.
	 */
	public DeliveryVariations() {
		this(-1);
	}

	/**
	 * Every instance gets its ID only through this PersistentObject call, including one built by
	 * the no-argument constructor.
	 */
	public DeliveryVariations(long id) {
		super(id);
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public PackingNote getCauseNote() {
		return causeNote;
	}

	public void setCauseNote(PackingNote causeNote) {
		this.causeNote = causeNote;
	}

	public Date getChargeStartDate() {
		return chargeStartDate;
	}

	public void setChargeStartDate(Date chargeStartDate) {
		this.chargeStartDate = chargeStartDate;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public int getDelOnPNL() {
		return delOnPNL;
	}

	public void setDelOnPNL(int delOnPNL) {
		this.delOnPNL = delOnPNL;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public BusinessUnit getInternalBusinessUnit() {
		return internalBusinessUnit;
	}

	public void setInternalBusinessUnit(BusinessUnit internalBusinessUnit) {
		this.internalBusinessUnit = internalBusinessUnit;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public PlantDepartment getOldPlantDepartment() {
		return oldPlantDepartment;
	}

	public void setOldPlantDepartment(PlantDepartment oldPlantDepartment) {
		this.oldPlantDepartment = oldPlantDepartment;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Double getPrice() {
		return price;
	}

	/**
	 * Accepts null, which clears any price held before.
	 */
	public void setPrice(Double price) {
		this.price = price;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public int getProcessingPrio() {
		return processingPrio;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ProductConversionCPL getProductConversionCPL() {
		return productConversionCPL;
	}

	public void setProductConversionCPL(ProductConversionCPL productConversionCPL) {
		this.productConversionCPL = productConversionCPL;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Any string is accepted, including null and empty; there is no trimming or length check.
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getScrutinyStatus() {
		return scrutinyStatus;
	}

	public void setScrutinyStatus(int scrutinyStatus) {
		this.scrutinyStatus = scrutinyStatus;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Date getSoilCountDate() {
		return soilCountDate;
	}

	public void setSoilCountDate(Date soilCountDate) {
		this.soilCountDate = soilCountDate;
	}

	public int getSoilCountSubType() {
		return soilCountSubType;
	}

	public void setSoilCountSubType(int soilCountSubType) {
		this.soilCountSubType = soilCountSubType;
	}

	public Date getStockCountDate() {
		return stockCountDate;
	}

	public void setStockCountDate(Date stockCountDate) {
		this.stockCountDate = stockCountDate;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public WebOrderLine getWebOrderLine() {
		return webOrderLine;
	}

	public void setWebOrderLine(WebOrderLine webOrderLine) {
		this.webOrderLine = webOrderLine;
	}

	public boolean isAddToExistingPN() {
		return addToExistingPN;
	}

	public void setAddToExistingPN(boolean addToExistingPN) {
		this.addToExistingPN = addToExistingPN;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public boolean isOnlyProcessed() {
		return onlyProcessed;
	}

	public void setOnlyProcessed(boolean onlyProcessed) {
		this.onlyProcessed = onlyProcessed;
	}

	public boolean isOutstanding() {
		return outstanding;
	}

	public void setOutstanding(boolean outstanding) {
		this.outstanding = outstanding;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(boolean updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public void setAverageLastXWeeks(int averageLastXWeeks) {
		this.averageLastXWeeks = averageLastXWeeks;
	}

	public void setAvgDeliveredQty(int avgDeliveredQty) {
		this.avgDeliveredQty = avgDeliveredQty;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public void setCountSequence(short countSequence) {
		this.countSequence = countSequence;
	}

	public void setNetQty(int netQty) {
		this.netQty = netQty;
	}

	public void setPermanentCircInv(int permanentCircInv) {
		this.permanentCircInv = permanentCircInv;
	}

	public void setProductPutupTypeBulk(boolean productPutupTypeBulk) {
		this.productPutupTypeBulk = productPutupTypeBulk;
	}

	public void setRqaDTO(int rqaDTO) {
		this.rqaDTO = rqaDTO;
	}

	public void setSamePlantAsPlantDepartmentFromWorkstation(boolean samePlantAsPlantDepartmentFromWorkstation) {
		this.samePlantAsPlantDepartmentFromWorkstation = samePlantAsPlantDepartmentFromWorkstation;
	}

	public void setMultipleDVLines(boolean multipleDVLines) {
		this.multipleDVLines = multipleDVLines;
	}

	public void setOriginalAmount(int originalAmount) {
		this.originalAmount = originalAmount;
	}
}
