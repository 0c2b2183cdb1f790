/*
 * Holds the state of a single packing note line: delivered, corrected, replacement and no-charge
 * quantities, prices and tax data, reason codes, and references to its product, size, parent
 * PackingNote and invoice header. Apart from the three add methods, which create their list on
 * first use and then append, every method only reads or writes one field. Child collections such
 * as the per-delivery-scheme rows, standard delivery lines and line details are held by reference.
 * Changes made through a returned list, or to a list passed to a setter, are therefore shared with
 * this object.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumber;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PackingNoteLine extends PersistentObject implements IPOChild {

	/**
	 * Holds the char default of zero until setDbFlag is called; the overridden accessors near the
	 * end of the class expose it.
	 */
	private char dbFlag;
	private int actualDelivery;
	private ReasonCode adjustmentReason;
	/**
	 * These three lists start as null. Their add methods create an ArrayList on first use, and
	 * until then the getters return null, so callers must check for null before iterating.
	 */
	private List<PackingNoteLinePerDelScheme> allDeliverySchemes;
	private List<PnLinePerDelSchemeNonSee> allDeliverySchemesNonSee;
	private List<StandardDeliveryLine> allStandardDeliveryLines;
	/**
	 * The only field with an initializer, so it is non-null from construction. It has no setter,
	 * and callers fill it through the live list that getWorkOrderLineIds returns.
	 */
	private List<Long> workOrderLineIds = new ArrayList<>();
	private double amount;
	private int assembledQuantity;
	private int autoReplacementQty;
	private int auxiliaryStatus;
	private int bundleQty;
	private int chargeReturnFromCirc;
	private int chargeReturnFromCircCOG;
	private int cleanLoadQty;
	private int correctedDelivery;
	private ReasonCode correctionReasonCode;
	private String customCode;
	private String customDesc;
	private int deliveredAmount;
	private int deliveredAmountNoPickup;
	private int deliveredCogQty;
	private int deliveredExclExcessQty;
	/**
	 * A byte, so it only holds -128 to 127.
	 */
	private byte discount;
	private DTONumber dtoRQA;
	private int extraDelivery;
	private FinishingMethod finishingMethod;
	private ReasonCode freeOfChargeReason;
	private int heavySoilQty;
	private InvoiceHeader invoiceHeader;
	private String location;
	private int manualAmount;
	private int noChargeActiveSeason;
	private int noChargeFirstIssue;
	private int noChargeFirstIssueCog;
	private int noChargeGDDeliveryForPool;
	private int noChargeGDDeliveryForPoolCOG;
	private int noChargePrevRejected;
	private int noChargePrevShortage;
	private int noDeliveryAmount;
	private int noDeliveryAmountCOG;
	private int normStockLevel;
	private int origin;
	private int outScanNoDelivery;
	private PackingNote packingNote;
	/**
	 * Declared as the concrete ArrayList type, so setPackingNoteLineDetails accepts an ArrayList
	 * but not any other List.
	 */
	private ArrayList<PackingNoteLineDetails> packingNoteLineDetails;
	private List<PackingNoteLineNonConf> packingNoteLineNonConfList;
	private PackingNoteLineSpecial packingNoteLineSpecial;
	private int packingSequence;
	private int prevActualDelivery;
	private int prevDeliveredQty;
	private int prevStandardQty;
	/**
	 * price and priceCOG are boxed Doubles, so they can be null, which stays distinct from 0.0.
	 */
	private Double price;
	private Double priceCOG;
	private Product product;
	private ProductListPerCustomer productListPerCustomer;
	private int putUpType;
	private int qtyFreeCleanChange;
	private int qtySold;
	private ReasonCode reasonCode;
	private int reduceQuantity;
	private String reference;
	private String remarkForPackingInstructions;
	private int replaceNoDelQty;
	private int replacementLossQty;
	private int replacementQty;
	/**
	 * Null until setRqaIDS is called; no add method creates it.
	 */
	private ArrayList<Long> rqaIDS;
	/**
	 * A long, unlike the int bundleQty, with separate accessors; nothing in this class keeps the
	 * two in step.
	 */
	private long scannedBundles;
	private int scannedQty;
	private int shortPickingQty;
	private SizeDefinition sizeDefinition;
	private int standardAmount;
	private int stockCountQty;
	private String taxGroupCode;
	private int toBeDeliveredAmount;
	private int updateRentQty;
	private int variationAmount;
	private boolean detPlantProductSettings;
	private boolean ignoreVolumeFactorFromTransportArticle;
	private long creationSystemUserId;
	private Timestamp creationTimestamp;
	private String deliverySchemeDesc;
	private boolean hasPackingNoteLineDetails;
	private WorkOrderLine mountingOrderLine;
	private boolean noDepartmentBudget;
	private long pnlIdForPACK;
	private boolean sameBundleQtyOnAllLinkedNotes;
	private long substituteProductID;
	private long substituteSizeID;
	private double taxPercentage;

	/**
	 * Every field keeps its Java default (0, false, the zero char or null), except
	 * workOrderLineIds, which starts as an empty list.
	 */
	public PackingNoteLine() {
		this(-1);
	}

	public PackingNoteLine(long id) {
		super(id);
	}

	public int getActualDelivery() {
		return actualDelivery;
	}

	public void setActualDelivery(int actualDelivery) {
		this.actualDelivery = actualDelivery;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	/**
	 * Returns the live list, or null if neither setAllDeliverySchemes nor
	 * addPackingNoteLinePerDeliveryScheme has run yet.
	 */
	public List<PackingNoteLinePerDelScheme> getAllDeliverySchemes() {
		return allDeliverySchemes;
	}

	/**
	 * Stores the caller's list itself, so later addPackingNoteLinePerDeliveryScheme calls append
	 * to it and the caller sees them. With an unmodifiable list those adds throw
	 * UnsupportedOperationException, and passing null makes the next add start a fresh ArrayList.
	 */
	public void setAllDeliverySchemes(List<PackingNoteLinePerDelScheme> allDeliverySchemes) {
		this.allDeliverySchemes = allDeliverySchemes;
	}

	public List<PnLinePerDelSchemeNonSee> getAllDeliverySchemesNonSee() {
		return allDeliverySchemesNonSee;
	}

	/**
	 * Follows the same sharing rules as setAllDeliverySchemes, for the list that
	 * addPnLinePerDelSchemeNonSee appends to.
	 */
	public void setAllDeliverySchemesNonSee(List<PnLinePerDelSchemeNonSee> allDeliverySchemesNonSee) {
		this.allDeliverySchemesNonSee = allDeliverySchemesNonSee;
	}

	/**
	 * This list has no setter, so it stays null until the first addStandardDeliveryLine call
	 * creates it.
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLines() {
		return allStandardDeliveryLines;
	}

	/**
	 * amount is a double, while the delivered, standard and manual amounts in this class are ints.
	 */
	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getAssembledQuantity() {
		return assembledQuantity;
	}

	public void setAssembledQuantity(int assembledQuantity) {
		this.assembledQuantity = assembledQuantity;
	}

	public int getAutoReplacementQty() {
		return autoReplacementQty;
	}

	public void setAutoReplacementQty(int autoReplacementQty) {
		this.autoReplacementQty = autoReplacementQty;
	}

	public int getAuxiliaryStatus() {
		return auxiliaryStatus;
	}

	public void setAuxiliaryStatus(int auxiliaryStatus) {
		this.auxiliaryStatus = auxiliaryStatus;
	}

	public int getBundleQty() {
		return bundleQty;
	}

	public void setBundleQty(int bundleQty) {
		this.bundleQty = bundleQty;
	}

	public int getChargeReturnFromCirc() {
		return chargeReturnFromCirc;
	}

	public void setChargeReturnFromCirc(int chargeReturnFromCirc) {
		this.chargeReturnFromCirc = chargeReturnFromCirc;
	}

	public int getChargeReturnFromCircCOG() {
		return chargeReturnFromCircCOG;
	}

	public void setChargeReturnFromCircCOG(int chargeReturnFromCircCOG) {
		this.chargeReturnFromCircCOG = chargeReturnFromCircCOG;
	}

	public int getCleanLoadQty() {
		return cleanLoadQty;
	}

	public void setCleanLoadQty(int cleanLoadQty) {
		this.cleanLoadQty = cleanLoadQty;
	}

	public int getCorrectedDelivery() {
		return correctedDelivery;
	}

	public void setCorrectedDelivery(int correctedDelivery) {
		this.correctedDelivery = correctedDelivery;
	}

	public ReasonCode getCorrectionReasonCode() {
		return correctionReasonCode;
	}

	public void setCorrectionReasonCode(ReasonCode correctionReasonCode) {
		this.correctionReasonCode = correctionReasonCode;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDesc() {
		return customDesc;
	}

	public void setCustomDesc(String customDesc) {
		this.customDesc = customDesc;
	}

	public int getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public int getDeliveredAmountNoPickup() {
		return deliveredAmountNoPickup;
	}

	public void setDeliveredAmountNoPickup(int deliveredAmountNoPickup) {
		this.deliveredAmountNoPickup = deliveredAmountNoPickup;
	}

	public int getDeliveredCogQty() {
		return deliveredCogQty;
	}

	public void setDeliveredCogQty(int deliveredCogQty) {
		this.deliveredCogQty = deliveredCogQty;
	}

	public int getDeliveredExclExcessQty() {
		return deliveredExclExcessQty;
	}

	public void setDeliveredExclExcessQty(int deliveredExclExcessQty) {
		this.deliveredExclExcessQty = deliveredExclExcessQty;
	}

	public byte getDiscount() {
		return discount;
	}

	/**
	 * A caller holding an int must cast it. For example, setDiscount((byte) 200) stores -56
	 * because of byte overflow.
	 */
	public void setDiscount(byte discount) {
		this.discount = discount;
	}

	public DTONumber getDtoRQA() {
		return dtoRQA;
	}

	public void setDtoRQA(DTONumber dtoRQA) {
		this.dtoRQA = dtoRQA;
	}

	public int getExtraDelivery() {
		return extraDelivery;
	}

	public void setExtraDelivery(int extraDelivery) {
		this.extraDelivery = extraDelivery;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public ReasonCode getFreeOfChargeReason() {
		return freeOfChargeReason;
	}

	public void setFreeOfChargeReason(ReasonCode freeOfChargeReason) {
		this.freeOfChargeReason = freeOfChargeReason;
	}

	public int getHeavySoilQty() {
		return heavySoilQty;
	}

	public void setHeavySoilQty(int heavySoilQty) {
		this.heavySoilQty = heavySoilQty;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getManualAmount() {
		return manualAmount;
	}

	public void setManualAmount(int manualAmount) {
		this.manualAmount = manualAmount;
	}

	public int getNoChargeActiveSeason() {
		return noChargeActiveSeason;
	}

	public void setNoChargeActiveSeason(int noChargeActiveSeason) {
		this.noChargeActiveSeason = noChargeActiveSeason;
	}

	public int getNoChargeFirstIssue() {
		return noChargeFirstIssue;
	}

	public void setNoChargeFirstIssue(int noChargeFirstIssue) {
		this.noChargeFirstIssue = noChargeFirstIssue;
	}

	public int getNoChargeFirstIssueCog() {
		return noChargeFirstIssueCog;
	}

	public void setNoChargeFirstIssueCog(int noChargeFirstIssueCog) {
		this.noChargeFirstIssueCog = noChargeFirstIssueCog;
	}

	public int getNoChargeGDDeliveryForPool() {
		return noChargeGDDeliveryForPool;
	}

	public void setNoChargeGDDeliveryForPool(int noChargeGDDeliveryForPool) {
		this.noChargeGDDeliveryForPool = noChargeGDDeliveryForPool;
	}

	public int getNoChargeGDDeliveryForPoolCOG() {
		return noChargeGDDeliveryForPoolCOG;
	}

	public void setNoChargeGDDeliveryForPoolCOG(int noChargeGDDeliveryForPoolCOG) {
		this.noChargeGDDeliveryForPoolCOG = noChargeGDDeliveryForPoolCOG;
	}

	public int getNoChargePrevRejected() {
		return noChargePrevRejected;
	}

	public void setNoChargePrevRejected(int noChargePrevRejected) {
		this.noChargePrevRejected = noChargePrevRejected;
	}

	public int getNoChargePrevShortage() {
		return noChargePrevShortage;
	}

	public void setNoChargePrevShortage(int noChargePrevShortage) {
		this.noChargePrevShortage = noChargePrevShortage;
	}

	public int getNoDeliveryAmount() {
		return noDeliveryAmount;
	}

	public void setNoDeliveryAmount(int noDeliveryAmount) {
		this.noDeliveryAmount = noDeliveryAmount;
	}

	public int getNoDeliveryAmountCOG() {
		return noDeliveryAmountCOG;
	}

	public void setNoDeliveryAmountCOG(int noDeliveryAmountCOG) {
		this.noDeliveryAmountCOG = noDeliveryAmountCOG;
	}

	public int getNormStockLevel() {
		return normStockLevel;
	}

	public void setNormStockLevel(int normStockLevel) {
		this.normStockLevel = normStockLevel;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getOutScanNoDelivery() {
		return outScanNoDelivery;
	}

	/**
	 * setPackingNote only assigns the field and calls nothing on the note, so the note's own data
	 * is left as it was.
	 */
	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	/**
	 * Returns the stored ArrayList itself, not a copy, so edits through it change this line's
	 * details.
	 */
	public ArrayList<PackingNoteLineDetails> getPackingNoteLineDetails() {
		return packingNoteLineDetails;
	}

	public void setPackingNoteLineDetails(ArrayList<PackingNoteLineDetails> packingNoteLineDetails) {
		this.packingNoteLineDetails = packingNoteLineDetails;
	}

	public List<PackingNoteLineNonConf> getPackingNoteLineNonConfList() {
		return packingNoteLineNonConfList;
	}

	public void setPackingNoteLineNonConfList(List<PackingNoteLineNonConf> packingNoteLineNonConfList) {
		this.packingNoteLineNonConfList = packingNoteLineNonConfList;
	}

	public PackingNoteLineSpecial getPackingNoteLineSpecial() {
		return packingNoteLineSpecial;
	}

	public void setPackingNoteLineSpecial(PackingNoteLineSpecial packingNoteLineSpecial) {
		this.packingNoteLineSpecial = packingNoteLineSpecial;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public int getPrevActualDelivery() {
		return prevActualDelivery;
	}

	public int getPrevDeliveredQty() {
		return prevDeliveredQty;
	}

	public void setPrevDeliveredQty(int prevDeliveredQty) {
		this.prevDeliveredQty = prevDeliveredQty;
	}

	public int getPrevStandardQty() {
		return prevStandardQty;
	}

	public void setPrevStandardQty(int prevStandardQty) {
		this.prevStandardQty = prevStandardQty;
	}

	/**
	 * May return null, and unboxing the result as in double p = getPrice() then throws
	 * NullPointerException.
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * Java picks this overload for Double arguments and for null. It also picks it for double
	 * values such as 1.5, which box to Double because a double cannot narrow to float.
	 */
	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * Java picks this overload for float arguments and, through primitive widening, for int or
	 * long ones: setPrice(2) stores 2.0. The float is widened exactly, so 0.1f is stored as
	 * 0.10000000149011612, not 0.1.
	 */
	public void setPrice(float price) {
		this.price = (double) price;
	}

	/**
	 * Nullable like price but with only a Double setter. A float argument to setPriceCOG does not
	 * compile, because a float boxes to Float, not Double.
	 */
	public Double getPriceCOG() {
		return priceCOG;
	}

	public void setPriceCOG(Double priceCOG) {
		this.priceCOG = priceCOG;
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

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getQtyFreeCleanChange() {
		return qtyFreeCleanChange;
	}

	public void setQtyFreeCleanChange(int qtyFreeCleanChange) {
		this.qtyFreeCleanChange = qtyFreeCleanChange;
	}

	public int getQtySold() {
		return qtySold;
	}

	public void setQtySold(int qtySold) {
		this.qtySold = qtySold;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getReduceQuantity() {
		return reduceQuantity;
	}

	public void setReduceQuantity(int reduceQuantity) {
		this.reduceQuantity = reduceQuantity;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getRemarkForPackingInstructions() {
		return remarkForPackingInstructions;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	public int getReplaceNoDelQty() {
		return replaceNoDelQty;
	}

	public void setReplaceNoDelQty(int replaceNoDelQty) {
		this.replaceNoDelQty = replaceNoDelQty;
	}

	public int getReplacementLossQty() {
		return replacementLossQty;
	}

	public void setReplacementLossQty(int replacementLossQty) {
		this.replacementLossQty = replacementLossQty;
	}

	public int getReplacementQty() {
		return replacementQty;
	}

	public void setReplacementQty(int replacementQty) {
		this.replacementQty = replacementQty;
	}

	/**
	 * Returns the stored list or null. It has no add method, so callers either replace it whole
	 * through setRqaIDS or edit the list it returns.
	 */
	public ArrayList<Long> getRqaIDS() {
		return rqaIDS;
	}

	public void setRqaIDS(ArrayList<Long> rqaIDS) {
		this.rqaIDS = rqaIDS;
	}

	public long getScannedBundles() {
		return scannedBundles;
	}

	public void setScannedBundles(long scannedBundles) {
		this.scannedBundles = scannedBundles;
	}

	public int getScannedQty() {
		return scannedQty;
	}

	public void setScannedQty(int scannedQty) {
		this.scannedQty = scannedQty;
	}

	public int getShortPickingQty() {
		return shortPickingQty;
	}

	public void setShortPickingQty(int shortPickingQty) {
		this.shortPickingQty = shortPickingQty;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStandardAmount() {
		return standardAmount;
	}

	public void setStandardAmount(int standardAmount) {
		this.standardAmount = standardAmount;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public int getToBeDeliveredAmount() {
		return toBeDeliveredAmount;
	}

	public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
		this.toBeDeliveredAmount = toBeDeliveredAmount;
	}

	public int getUpdateRentQty() {
		return updateRentQty;
	}

	public void setUpdateRentQty(int updateRentQty) {
		this.updateRentQty = updateRentQty;
	}

	public int getVariationAmount() {
		return variationAmount;
	}

	public void setVariationAmount(int variationAmount) {
		this.variationAmount = variationAmount;
	}

	public boolean isDetPlantProductSettings() {
		return detPlantProductSettings;
	}

	public void setDetPlantProductSettings(boolean detPlantProductSettings) {
		this.detPlantProductSettings = detPlantProductSettings;
	}

	public boolean isIgnoreVolumeFactorFromTransportArticle() {
		return ignoreVolumeFactorFromTransportArticle;
	}

	public void setIgnoreVolumeFactorFromTransportArticle(boolean ignoreVolumeFactorFromTransportArticle) {
		this.ignoreVolumeFactorFromTransportArticle = ignoreVolumeFactorFromTransportArticle;
	}

	public void setCreationSystemUserId(long creationSystemUserId) {
		this.creationSystemUserId = creationSystemUserId;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setDeliverySchemeDesc(String deliverySchemeDesc) {
		this.deliverySchemeDesc = deliverySchemeDesc;
	}

	public void setHasPackingNoteLineDetails(boolean hasPackingNoteLineDetails) {
		this.hasPackingNoteLineDetails = hasPackingNoteLineDetails;
	}

	public void setMountingOrderLine(WorkOrderLine mountingOrderLine) {
		this.mountingOrderLine = mountingOrderLine;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public void setPnlIdForPACK(long pnlIdForPACK) {
		this.pnlIdForPACK = pnlIdForPACK;
	}

	public void setSameBundleQtyOnAllLinkedNotes(boolean sameBundleQtyOnAllLinkedNotes) {
		this.sameBundleQtyOnAllLinkedNotes = sameBundleQtyOnAllLinkedNotes;
	}

	public void setSubstituteProductID(long substituteProductID) {
		this.substituteProductID = substituteProductID;
	}

	public void setSubstituteSizeID(long substituteSizeID) {
		this.substituteSizeID = substituteSizeID;
	}

	public void setTaxPercentage(double taxPercentage) {
		this.taxPercentage = taxPercentage;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Creates the list on first use and then appends, so it keeps insertion order and accepts
	 * duplicates and null. It does not set the scheme's packingNoteLine back-reference; callers
	 * that need it call setPackingNoteLine on the scheme.
	 */
	public void addPackingNoteLinePerDeliveryScheme(PackingNoteLinePerDelScheme perDeliveryScheme) {
		if (allDeliverySchemes == null) {
			allDeliverySchemes = new ArrayList<>();
		}
		allDeliverySchemes.add(perDeliveryScheme);
	}

	/**
	 * Uses the same lazy creation as addPackingNoteLinePerDeliveryScheme, and is the only way this
	 * class fills allStandardDeliveryLines.
	 */
	public void addStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		if (allStandardDeliveryLines == null) {
			allStandardDeliveryLines = new ArrayList<>();
		}
		allStandardDeliveryLines.add(standardDeliveryLine);
	}

	/**
	 * Returns the list itself, not a copy. Adding to it is the only way to record work order line
	 * IDs, since the field has no setter.
	 */
	public List<Long> getWorkOrderLineIds() {
		return workOrderLineIds;
	}

	/**
	 * Creates allDeliverySchemesNonSee on first use, or appends to a list given earlier to
	 * setAllDeliverySchemesNonSee.
	 */
	public void addPnLinePerDelSchemeNonSee(PnLinePerDelSchemeNonSee perDeliverySchemeNonSee) {
		if (allDeliverySchemesNonSee == null) {
			allDeliverySchemesNonSee = new ArrayList<>();
		}
		allDeliverySchemesNonSee.add(perDeliverySchemeNonSee);
	}
}
