/*
 * Holds one plant's values for one product: a Plant and Product reference plus settings whose
 * names match fields on Product, such as code tape placement, default stockroom, cart and approval
 * quantities, packing values and treatment check scheme. Every member is a plain accessor pair
 * with no validation or derived logic, so nothing keeps these values in step with the Product they
 * point to. Product keeps a list of these objects, and setting that list does not point the
 * entries back at the product.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;

public class PlantProductSettings extends PersistentObject implements IPOChild {

    private boolean active;
    private boolean allowRouteAssistantAdd;
    /**
     * Nothing in this class raises this flag on its own; it stays false until setChangedForUpdate
     * is called, and the other setters leave it untouched.
     */
    private boolean changedForUpdate;
    private boolean cleanRoomBatchPairScan;
    private CodeTapePlacement codeTapePlacement;
    private StockRoom defaultStockroom;
    /**
     * This field and the other Integer fields below (fulfillmentGroup, maxCartQty, packingGroup,
     * packingProductType, packingSequence) can be null, while Product keeps ints with the same
     * names; passing a null from here straight into Product's int setter unboxes it and throws
     * NullPointerException.
     */
    private Integer fillPercentage;
    private boolean fixedStockroom;
    private Integer fulfillmentGroup;
    private Integer maxCartQty;
    /**
     * A primitive int, so it reads 0 until set and can never be null, unlike maxCartQty just
     * above.
     */
    private int minApprovalQty;
    private Integer packingGroup;
    private Integer packingProductType;
    private Integer packingSequence;
    private Plant plant;
    private Product product;
    private int putUpType;
    /**
     * An int here while Product holds a boolean under the same name, so a value must be converted,
     * not copied, when moving between the two classes.
     */
    private int suppressOnPackingReports;
    private TreatmentCheckScheme treatmentCheckScheme;
    /**
     * The accessors are getWashProcess and setWashProcess, not the getWashingProcess pair Product
     * uses; fixedStockroom and fulfillmentGroup likewise differ in letter case from Product's
     * fields, which matters to any code that maps the two by name.
     */
    private WashingProcess washProcess;
    /**
     * Starts as 'X' for every new instance and changes only through setDbFlag; this class reads no
     * meaning into the character.
     */
    private char dbFlag = 'X';

    public PlantProductSettings() {
        // Delegates to the id constructor with -1, so both constructors leave every setting at its
        // Java default (false, 0 or null), apart from dbFlag.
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

    public Integer getFillPercentage() {
        return fillPercentage;
    }

    public void setFillPercentage(Integer fillPercentage) {
        this.fillPercentage = fillPercentage;
    }

    public boolean isFixedStockroom() {
        return fixedStockroom;
    }

    public void setFixedStockroom(boolean fixedStockroom) {
        this.fixedStockroom = fixedStockroom;
    }

    public Integer getFulfillmentGroup() {
        return fulfillmentGroup;
    }

    public void setFulfillmentGroup(Integer fulfillmentGroup) {
        this.fulfillmentGroup = fulfillmentGroup;
    }

    public Integer getMaxCartQty() {
        return maxCartQty;
    }

    public void setMaxCartQty(Integer maxCartQty) {
        this.maxCartQty = maxCartQty;
    }

    public int getMinApprovalQty() {
        return minApprovalQty;
    }

    public void setMinApprovalQty(int minApprovalQty) {
        this.minApprovalQty = minApprovalQty;
    }

    public Integer getPackingGroup() {
        return packingGroup;
    }

    public void setPackingGroup(Integer packingGroup) {
        this.packingGroup = packingGroup;
    }

    public Integer getPackingProductType() {
        return packingProductType;
    }

    public void setPackingProductType(Integer packingProductType) {
        this.packingProductType = packingProductType;
    }

    public Integer getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(Integer packingSequence) {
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
