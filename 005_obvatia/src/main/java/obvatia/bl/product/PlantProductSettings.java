package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;

public class PlantProductSettings extends PersistentObject implements IPOChild {

    private boolean active;
    private boolean allowRouteAssistantAdd;
    private boolean changedForUpdate;
    private boolean cleanRoomBatchPairScan;
    private CodeTapePlacement codeTapePlacement;
    private StockRoom defaultStockroom;
    private int fillPercentage;
    private boolean fixedStockroom;
    private int fulfillmentGroup;
    private int maxCartQty;
    private int minApprovalQty;
    private int packingGroup;
    private int packingProductType;
    private int packingSequence;
    private Plant plant;
    private Product product;
    private int putUpType;
    private int suppressOnPackingReports;
    private TreatmentCheckScheme treatmentCheckScheme;
    private WashingProcess washProcess;
    private char dbFlag = 'X';

    public PlantProductSettings() {
        this(-1);
    }

    public PlantProductSettings(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAllowRouteAssistantAdd() {
        return allowRouteAssistantAdd;
    }

    public void setAllowRouteAssistantAdd(boolean allowRouteAssistantAdd) {
        this.allowRouteAssistantAdd = allowRouteAssistantAdd;
    }

    public boolean isChangedForUpdate() {
        return changedForUpdate;
    }

    public void setChangedForUpdate(boolean changedForUpdate) {
        this.changedForUpdate = changedForUpdate;
    }

    public boolean isCleanRoomBatchPairScan() {
        return cleanRoomBatchPairScan;
    }

    public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
        this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
    }

    public CodeTapePlacement getCodeTapePlacement() {
        return codeTapePlacement;
    }

    public void setCodeTapePlacement(CodeTapePlacement codeTapePlacement) {
        this.codeTapePlacement = codeTapePlacement;
    }

    public StockRoom getDefaultStockroom() {
        return defaultStockroom;
    }

    public void setDefaultStockroom(StockRoom defaultStockroom) {
        this.defaultStockroom = defaultStockroom;
    }

    public int getFillPercentage() {
        return fillPercentage;
    }

    public void setFillPercentage(int fillPercentage) {
        this.fillPercentage = fillPercentage;
    }

    public boolean isFixedStockroom() {
        return fixedStockroom;
    }

    public void setFixedStockroom(boolean fixedStockroom) {
        this.fixedStockroom = fixedStockroom;
    }

    public int getFulfillmentGroup() {
        return fulfillmentGroup;
    }

    public void setFulfillmentGroup(int fulfillmentGroup) {
        this.fulfillmentGroup = fulfillmentGroup;
    }

    public int getMaxCartQty() {
        return maxCartQty;
    }

    public void setMaxCartQty(int maxCartQty) {
        this.maxCartQty = maxCartQty;
    }

    public int getMinApprovalQty() {
        return minApprovalQty;
    }

    public void setMinApprovalQty(int minApprovalQty) {
        this.minApprovalQty = minApprovalQty;
    }

    public int getPackingGroup() {
        return packingGroup;
    }

    public void setPackingGroup(int packingGroup) {
        this.packingGroup = packingGroup;
    }

    public int getPackingProductType() {
        return packingProductType;
    }

    public void setPackingProductType(int packingProductType) {
        this.packingProductType = packingProductType;
    }

    public int getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getPutUpType() {
        return putUpType;
    }

    public void setPutUpType(int putUpType) {
        this.putUpType = putUpType;
    }

    public int getSuppressOnPackingReports() {
        return suppressOnPackingReports;
    }

    public void setSuppressOnPackingReports(int suppressOnPackingReports) {
        this.suppressOnPackingReports = suppressOnPackingReports;
    }

    public TreatmentCheckScheme getTreatmentCheckScheme() {
        return treatmentCheckScheme;
    }

    public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
        this.treatmentCheckScheme = treatmentCheckScheme;
    }

    public WashingProcess getWashProcess() {
        return washProcess;
    }

    public void setWashProcess(WashingProcess washProcess) {
        this.washProcess = washProcess;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
