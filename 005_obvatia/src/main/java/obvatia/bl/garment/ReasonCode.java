/*
 * Describes a reason code: a persistent, described record with a code, a description and a long
 * set of boolean switches, int codes, priority texts and links to other objects. The class stores
 * these settings but applies none of them itself; apart from the lazy list in
 * addStockRoomsPerReasonCode every member just stores or returns a value. The stock rooms per
 * reason code form the only collection, and that list is shared by reference with whoever sets or
 * reads it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends PersistentObjectDesc like QualityGrade; each boolean here starts false and each int at 0
 * because no constructor assigns a field.
 */
public class ReasonCode extends PersistentObjectDesc {

    /**
     * The boolean fields are independent switches: the class enforces no rule between them, so for
     * example affectCurrentInvoice and affectNextInvoice can both be true at once.
     */
    private boolean adjustCircFromFixedDelivery;
    private boolean adjustLoss;
    private boolean adjustReturned;
    private boolean affectCurrentInvoice;
    private boolean affectNextInvoice;
    private boolean allowPrepCharges;
    private boolean bypassInsuranceOnRA;
    private boolean calculateRentOnStock;
    /**
     * cancelInvoice is an int, not a flag, so it can carry more than two states; this class stores
     * any value without checking it.
     */
    private int cancelInvoice;
    private boolean cancelORPackDelNote;
    private boolean chargeEmblem;
    private boolean chargeExchangeCharge;
    private boolean chargeMBYO;
    private boolean chargeModification;
    /**
     * chargeResidualInsurance is an int code sitting next to the boolean chargeResidualValue; the
     * two are not the same kind of switch.
     */
    private int chargeResidualInsurance;
    private boolean chargeResidualValue;
    private boolean chargeRestockingFee;
    /**
     * code and description are held in this class's own fields and may be null until set.
     */
    private String code;
    private boolean correctDeliveryHistory;
    private boolean customerUndelivered;
    /**
     * These default flags are stored per reason code; nothing here stops several reason codes from
     * all having the same default flag set.
     */
    private boolean defaultReasonForLabeling;
    private boolean defaultReasonUndoReceivePO;
    private boolean defaultReceiveSDOPush;
    private String description;
    private boolean driverSales;
    private boolean excludeExcessCharge;
    private boolean excludeScrutinyCheck;
    /**
     * exportToHandHeld is only a stored flag; no export happens in this class.
     */
    private boolean exportToHandHeld;
    /**
     * References to other objects are stored as given and may be null, so a caller must check
     * before reading through them.
     */
    private ExtStockTransType extStockTransType;
    /**
     * firstIssue is read by QualityGrade.determineDefaultGrade, which then prefers the customer's
     * first issue grade.
     */
    private boolean firstIssue;
    /**
     * garmentReason, linenReason, packReason and residentialReason are separate flags, so one
     * reason code may be marked for several of these at once.
     */
    private boolean garmentReason;
    private boolean internetSelectable;
    /**
     * inventoryTrigger, invoiceAdjustment and invoiceCategory are int codes whose meaning is not
     * decoded in this class; each defaults to 0.
     */
    private int inventoryTrigger;
    private int invoiceAdjustment;
    private int invoiceCategory;
    private boolean linenReason;
    private boolean moveClientAdjustRent;
    private boolean multiReadRewash;
    private boolean noScanDelivery;
    private boolean packReason;
    private boolean phaseInOutProducts;
    /**
     * The four priority fields hold an on/off switch plus code, color and description texts;
     * nothing checks that the texts are set when the switch is on.
     */
    private boolean priorityActive;
    private String priorityCode;
    private String priorityColor;
    private String priorityDescription;
    private boolean processLostItems;
    /**
     * purchaseOrderPriority links to an OrderPriority object, held apart from the priority texts
     * above.
     */
    private OrderPriority purchaseOrderPriority;
    /**
     * reasonForAPO, reasonForCrediting and reasonForMainOrder are separate flags with no mutual
     * exclusion here.
     */
    private boolean reasonForAPO;
    private boolean reasonForCrediting;
    private boolean reasonForMainOrder;
    /**
     * reasonGroup is a free string, not an object reference.
     */
    private String reasonGroup;
    /**
     * The link to a rag reason goes through a ReasonLinkToRagReason object, which itself holds the
     * rag reason only as an id.
     */
    private ReasonLinkToRagReason reasonLinkToRagReason;
    private boolean reasonMakeCOGUniqueItem;
    private boolean regPhysicalStockTrans;
    private boolean residentialReason;
    /**
     * sampleIssue is independent of firstIssue; determineDefaultGrade looks at firstIssue alone.
     */
    private boolean sampleIssue;
    /**
     * sequenceNumber is an int with no uniqueness check here, so two reason codes can share one.
     */
    private int sequenceNumber;
    private boolean serviceExceptionFOC;
    private boolean serviceTruck;
    private String sortAddress;
    private boolean specialSizeCharge;
    private boolean stockInventoryTransaction;
    private boolean stockReplenishmentReason;
    /**
     * Null until setStockRoomsPerReasonCode or addStockRoomsPerReasonCode runs, so
     * getStockRoomsPerReasonCode may return null.
     */
    private List<StockroomsPerReasonCode> stockRoomsPerReasonCode;

    /**
     * Passes id -1 to the id constructor, as the other classes in this package do.
     */
    public ReasonCode() {
        this(-1);
    }

    public ReasonCode(long id) {
        super(id);
    }

    /**
     * Each accessor pair reads or writes exactly one field with no side effect, so the order of
     * set and get calls does not matter; the only method with logic is addStockRoomsPerReasonCode
     * at the end.
     */
    public boolean isAdjustCircFromFixedDelivery() {
        return adjustCircFromFixedDelivery;
    }

    public void setAdjustCircFromFixedDelivery(boolean adjustCircFromFixedDelivery) {
        this.adjustCircFromFixedDelivery = adjustCircFromFixedDelivery;
    }

    public boolean isAdjustLoss() {
        return adjustLoss;
    }

    public void setAdjustLoss(boolean adjustLoss) {
        this.adjustLoss = adjustLoss;
    }

    public boolean isAdjustReturned() {
        return adjustReturned;
    }

    public void setAdjustReturned(boolean adjustReturned) {
        this.adjustReturned = adjustReturned;
    }

    public boolean isAffectCurrentInvoice() {
        return affectCurrentInvoice;
    }

    public void setAffectCurrentInvoice(boolean affectCurrentInvoice) {
        this.affectCurrentInvoice = affectCurrentInvoice;
    }

    public boolean isAffectNextInvoice() {
        return affectNextInvoice;
    }

    public void setAffectNextInvoice(boolean affectNextInvoice) {
        this.affectNextInvoice = affectNextInvoice;
    }

    public boolean isAllowPrepCharges() {
        return allowPrepCharges;
    }

    public void setAllowPrepCharges(boolean allowPrepCharges) {
        this.allowPrepCharges = allowPrepCharges;
    }

    public boolean isBypassInsuranceOnRA() {
        return bypassInsuranceOnRA;
    }

    public void setBypassInsuranceOnRA(boolean bypassInsuranceOnRA) {
        this.bypassInsuranceOnRA = bypassInsuranceOnRA;
    }

    public boolean isCalculateRentOnStock() {
        return calculateRentOnStock;
    }

    public void setCalculateRentOnStock(boolean calculateRentOnStock) {
        this.calculateRentOnStock = calculateRentOnStock;
    }

    public int getCancelInvoice() {
        return cancelInvoice;
    }

    public void setCancelInvoice(int cancelInvoice) {
        this.cancelInvoice = cancelInvoice;
    }

    public boolean isCancelORPackDelNote() {
        return cancelORPackDelNote;
    }

    public void setCancelORPackDelNote(boolean cancelORPackDelNote) {
        this.cancelORPackDelNote = cancelORPackDelNote;
    }

    public boolean isChargeEmblem() {
        return chargeEmblem;
    }

    public void setChargeEmblem(boolean chargeEmblem) {
        this.chargeEmblem = chargeEmblem;
    }

    public boolean isChargeExchangeCharge() {
        return chargeExchangeCharge;
    }

    public void setChargeExchangeCharge(boolean chargeExchangeCharge) {
        this.chargeExchangeCharge = chargeExchangeCharge;
    }

    public boolean isChargeMBYO() {
        return chargeMBYO;
    }

    public void setChargeMBYO(boolean chargeMBYO) {
        this.chargeMBYO = chargeMBYO;
    }

    public boolean isChargeModification() {
        return chargeModification;
    }

    public void setChargeModification(boolean chargeModification) {
        this.chargeModification = chargeModification;
    }

    public int getChargeResidualInsurance() {
        return chargeResidualInsurance;
    }

    public void setChargeResidualInsurance(int chargeResidualInsurance) {
        this.chargeResidualInsurance = chargeResidualInsurance;
    }

    public boolean isChargeResidualValue() {
        return chargeResidualValue;
    }

    public void setChargeResidualValue(boolean chargeResidualValue) {
        this.chargeResidualValue = chargeResidualValue;
    }

    public boolean isChargeRestockingFee() {
        return chargeRestockingFee;
    }

    public void setChargeRestockingFee(boolean chargeRestockingFee) {
        this.chargeRestockingFee = chargeRestockingFee;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isCorrectDeliveryHistory() {
        return correctDeliveryHistory;
    }

    public void setCorrectDeliveryHistory(boolean correctDeliveryHistory) {
        this.correctDeliveryHistory = correctDeliveryHistory;
    }

    public boolean isCustomerUndelivered() {
        return customerUndelivered;
    }

    public void setCustomerUndelivered(boolean customerUndelivered) {
        this.customerUndelivered = customerUndelivered;
    }

    public boolean isDefaultReasonForLabeling() {
        return defaultReasonForLabeling;
    }

    public void setDefaultReasonForLabeling(boolean defaultReasonForLabeling) {
        this.defaultReasonForLabeling = defaultReasonForLabeling;
    }

    public boolean isDefaultReasonUndoReceivePO() {
        return defaultReasonUndoReceivePO;
    }

    public void setDefaultReasonUndoReceivePO(boolean defaultReasonUndoReceivePO) {
        this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
    }

    public boolean isDefaultReceiveSDOPush() {
        return defaultReceiveSDOPush;
    }

    public void setDefaultReceiveSDOPush(boolean defaultReceiveSDOPush) {
        this.defaultReceiveSDOPush = defaultReceiveSDOPush;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDriverSales() {
        return driverSales;
    }

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public boolean isExcludeExcessCharge() {
        return excludeExcessCharge;
    }

    public void setExcludeExcessCharge(boolean excludeExcessCharge) {
        this.excludeExcessCharge = excludeExcessCharge;
    }

    public boolean isExcludeScrutinyCheck() {
        return excludeScrutinyCheck;
    }

    public void setExcludeScrutinyCheck(boolean excludeScrutinyCheck) {
        this.excludeScrutinyCheck = excludeScrutinyCheck;
    }

    public boolean isExportToHandHeld() {
        return exportToHandHeld;
    }

    public void setExportToHandHeld(boolean exportToHandHeld) {
        this.exportToHandHeld = exportToHandHeld;
    }

    public ExtStockTransType getExtStockTransType() {
        return extStockTransType;
    }

    public void setExtStockTransType(ExtStockTransType extStockTransType) {
        this.extStockTransType = extStockTransType;
    }

    public boolean isFirstIssue() {
        return firstIssue;
    }

    public void setFirstIssue(boolean firstIssue) {
        this.firstIssue = firstIssue;
    }

    public boolean isGarmentReason() {
        return garmentReason;
    }

    public void setGarmentReason(boolean garmentReason) {
        this.garmentReason = garmentReason;
    }

    public boolean isInternetSelectable() {
        return internetSelectable;
    }

    public void setInternetSelectable(boolean internetSelectable) {
        this.internetSelectable = internetSelectable;
    }

    public int getInventoryTrigger() {
        return inventoryTrigger;
    }

    public void setInventoryTrigger(int inventoryTrigger) {
        this.inventoryTrigger = inventoryTrigger;
    }

    public int getInvoiceAdjustment() {
        return invoiceAdjustment;
    }

    public void setInvoiceAdjustment(int invoiceAdjustment) {
        this.invoiceAdjustment = invoiceAdjustment;
    }

    public int getInvoiceCategory() {
        return invoiceCategory;
    }

    public void setInvoiceCategory(int invoiceCategory) {
        this.invoiceCategory = invoiceCategory;
    }

    public boolean isLinenReason() {
        return linenReason;
    }

    public void setLinenReason(boolean linenReason) {
        this.linenReason = linenReason;
    }

    public boolean isMoveClientAdjustRent() {
        return moveClientAdjustRent;
    }

    public void setMoveClientAdjustRent(boolean moveClientAdjustRent) {
        this.moveClientAdjustRent = moveClientAdjustRent;
    }

    public boolean isMultiReadRewash() {
        return multiReadRewash;
    }

    public void setMultiReadRewash(boolean multiReadRewash) {
        this.multiReadRewash = multiReadRewash;
    }

    public boolean isNoScanDelivery() {
        return noScanDelivery;
    }

    public void setNoScanDelivery(boolean noScanDelivery) {
        this.noScanDelivery = noScanDelivery;
    }

    public boolean isPackReason() {
        return packReason;
    }

    public void setPackReason(boolean packReason) {
        this.packReason = packReason;
    }

    public boolean isPhaseInOutProducts() {
        return phaseInOutProducts;
    }

    public void setPhaseInOutProducts(boolean phaseInOutProducts) {
        this.phaseInOutProducts = phaseInOutProducts;
    }

    public boolean isPriorityActive() {
        return priorityActive;
    }

    public void setPriorityActive(boolean priorityActive) {
        this.priorityActive = priorityActive;
    }

    public String getPriorityCode() {
        return priorityCode;
    }

    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

    public void setPriorityColor(String priorityColor) {
        this.priorityColor = priorityColor;
    }

    public String getPriorityDescription() {
        return priorityDescription;
    }

    public void setPriorityDescription(String priorityDescription) {
        this.priorityDescription = priorityDescription;
    }

    public boolean isProcessLostItems() {
        return processLostItems;
    }

    public void setProcessLostItems(boolean processLostItems) {
        this.processLostItems = processLostItems;
    }

    public OrderPriority getPurchaseOrderPriority() {
        return purchaseOrderPriority;
    }

    public void setPurchaseOrderPriority(OrderPriority purchaseOrderPriority) {
        this.purchaseOrderPriority = purchaseOrderPriority;
    }

    public boolean isReasonForAPO() {
        return reasonForAPO;
    }

    public void setReasonForAPO(boolean reasonForAPO) {
        this.reasonForAPO = reasonForAPO;
    }

    public boolean isReasonForCrediting() {
        return reasonForCrediting;
    }

    public void setReasonForCrediting(boolean reasonForCrediting) {
        this.reasonForCrediting = reasonForCrediting;
    }

    public boolean isReasonForMainOrder() {
        return reasonForMainOrder;
    }

    public void setReasonForMainOrder(boolean reasonForMainOrder) {
        this.reasonForMainOrder = reasonForMainOrder;
    }

    public String getReasonGroup() {
        return reasonGroup;
    }

    public void setReasonGroup(String reasonGroup) {
        this.reasonGroup = reasonGroup;
    }

    public ReasonLinkToRagReason getReasonLinkToRagReason() {
        return reasonLinkToRagReason;
    }

    public void setReasonLinkToRagReason(ReasonLinkToRagReason reasonLinkToRagReason) {
        this.reasonLinkToRagReason = reasonLinkToRagReason;
    }

    public boolean isReasonMakeCOGUniqueItem() {
        return reasonMakeCOGUniqueItem;
    }

    public void setReasonMakeCOGUniqueItem(boolean reasonMakeCOGUniqueItem) {
        this.reasonMakeCOGUniqueItem = reasonMakeCOGUniqueItem;
    }

    public boolean isRegPhysicalStockTrans() {
        return regPhysicalStockTrans;
    }

    public void setRegPhysicalStockTrans(boolean regPhysicalStockTrans) {
        this.regPhysicalStockTrans = regPhysicalStockTrans;
    }

    public boolean isResidentialReason() {
        return residentialReason;
    }

    public void setResidentialReason(boolean residentialReason) {
        this.residentialReason = residentialReason;
    }

    public boolean isSampleIssue() {
        return sampleIssue;
    }

    public void setSampleIssue(boolean sampleIssue) {
        this.sampleIssue = sampleIssue;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isServiceExceptionFOC() {
        return serviceExceptionFOC;
    }

    public void setServiceExceptionFOC(boolean serviceExceptionFOC) {
        this.serviceExceptionFOC = serviceExceptionFOC;
    }

    public boolean isServiceTruck() {
        return serviceTruck;
    }

    public void setServiceTruck(boolean serviceTruck) {
        this.serviceTruck = serviceTruck;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public boolean isSpecialSizeCharge() {
        return specialSizeCharge;
    }

    public void setSpecialSizeCharge(boolean specialSizeCharge) {
        this.specialSizeCharge = specialSizeCharge;
    }

    public boolean isStockInventoryTransaction() {
        return stockInventoryTransaction;
    }

    public void setStockInventoryTransaction(boolean stockInventoryTransaction) {
        this.stockInventoryTransaction = stockInventoryTransaction;
    }

    public boolean isStockReplenishmentReason() {
        return stockReplenishmentReason;
    }

    public void setStockReplenishmentReason(boolean stockReplenishmentReason) {
        this.stockReplenishmentReason = stockReplenishmentReason;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it change this
     * reason code.
     */
    public List<StockroomsPerReasonCode> getStockRoomsPerReasonCode() {
        return stockRoomsPerReasonCode;
    }

    /**
     * Keeps the caller's list by reference; a later addStockRoomsPerReasonCode appends to that
     * same list, which the caller also sees. Passing null returns to the lazy state, and the next
     * add creates a fresh ArrayList.
     */
    public void setStockRoomsPerReasonCode(List<StockroomsPerReasonCode> stockRoomsPerReasonCode) {
        this.stockRoomsPerReasonCode = stockRoomsPerReasonCode;
    }

    /**
     * Appends one entry, creating an empty ArrayList on first use; there is no duplicate or null
     * check, so adding the same entry twice gives a list of two.
     */
    public void addStockRoomsPerReasonCode(StockroomsPerReasonCode stockroomsPerReasonCode) {
        // Example: on a new reason code the list is null; the first add creates it and its size
        // becomes 1, and a second add makes it 2.
        if (stockRoomsPerReasonCode == null) {
            stockRoomsPerReasonCode = new ArrayList<>();
        }
        // Appends at the end of the list, so entries keep the order in which they were added.
        stockRoomsPerReasonCode.add(stockroomsPerReasonCode);
    }
}
