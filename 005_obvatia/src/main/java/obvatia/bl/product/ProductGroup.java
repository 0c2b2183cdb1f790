package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.plant.PlantDepartment;

import java.util.List;

public class ProductGroup extends PersistentObjectDesc {

    /**
     * Independent of defActive; no method here copies one into the other.
     */
    private boolean active;
    private Activity activity;
    private TurnoverGroup advanceTurnoverGroup;
    private String code;
    private boolean correctionOverDeliveries;
    private boolean correctionShortages;
    private TurnoverGroup correctionsTurnoverGroup;
    /**
     * The def-prefixed booleans are stored apart from active, correctionOverDeliveries,
     * correctionShortages and legacyProductGroupCode; setting one does not change the other.
     */
    private boolean defActive;
    private boolean defExcludeCorrOverDeliveries;
    private boolean defExcludeCorrShortages;
    private boolean defLegacyCode;
    /**
     * Separate from the descriptions kept by the PersistentObjectDesc superclass; the
     * three-argument constructor does not set this field.
     */
    private String description;
    private boolean insertAllPD;
    private String legacyProductGroupCode;
    private TurnoverGroup lossTurnoverGroup;
    private PlantDepartment plantDepartment;
    /**
     * Plain int with no range check; any value the caller passes is kept.
     */
    private int priceCheck;
    private TurnoverGroup rentNotRetTurnoverGroup;
    private TurnoverGroup rentTurnoverGroup;
    private TurnoverGroup replacementTurnoverGroup;
    private TurnoverGroup salesTurnoverGroup;
    private TaxGroup taxGroup;
    /**
     * Kept apart from taxGroup, and the list is not checked to contain it.
     */
    private List<TaxGroup> taxGroups;
    private TurnoverGroup washCOGTurnoverGroup;
    private TurnoverGroup washTurnoverGroup;
    private boolean allowBundleSort;
    private boolean fixedStockroom;
    private ProductGroupBM6 productGroupBM6;
    private PlantDepartment soilReceivingPlantDepartment;

    /**
     * Passes -1 as the id to the long constructor and sets nothing else, so every reference field
     * starts null and every flag false.
     */
    public ProductGroup() {
        this(-1);
    }

    public ProductGroup(long id) {
        super(id);
    }

    /**
     * Sets the id and code, then hands the DescriptionObject to the inherited addDescription. The
     * String description field stays null, so getDescription returns null until setDescription is
     * called.
     */
    public ProductGroup(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TurnoverGroup getAdvanceTurnoverGroup() {
        return advanceTurnoverGroup;
    }

    public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup) {
        this.advanceTurnoverGroup = advanceTurnoverGroup;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isCorrectionOverDeliveries() {
        return correctionOverDeliveries;
    }

    public void setCorrectionOverDeliveries(boolean correctionOverDeliveries) {
        this.correctionOverDeliveries = correctionOverDeliveries;
    }

    public boolean isCorrectionShortages() {
        return correctionShortages;
    }

    public void setCorrectionShortages(boolean correctionShortages) {
        this.correctionShortages = correctionShortages;
    }

    public TurnoverGroup getCorrectionsTurnoverGroup() {
        return correctionsTurnoverGroup;
    }

    public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup) {
        this.correctionsTurnoverGroup = correctionsTurnoverGroup;
    }

    public boolean isDefActive() {
        return defActive;
    }

    public void setDefActive(boolean defActive) {
        this.defActive = defActive;
    }

    public boolean isDefExcludeCorrOverDeliveries() {
        return defExcludeCorrOverDeliveries;
    }

    public void setDefExcludeCorrOverDeliveries(boolean defExcludeCorrOverDeliveries) {
        this.defExcludeCorrOverDeliveries = defExcludeCorrOverDeliveries;
    }

    public boolean isDefExcludeCorrShortages() {
        return defExcludeCorrShortages;
    }

    public void setDefExcludeCorrShortages(boolean defExcludeCorrShortages) {
        this.defExcludeCorrShortages = defExcludeCorrShortages;
    }

    public boolean isDefLegacyCode() {
        return defLegacyCode;
    }

    public void setDefLegacyCode(boolean defLegacyCode) {
        this.defLegacyCode = defLegacyCode;
    }

    /**
     * Returns only the String field, not any DescriptionObject added through the constructor or
     * addDescription.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stored and returned as set; no method in this class acts on it.
     */
    public boolean isInsertAllPD() {
        return insertAllPD;
    }

    public void setInsertAllPD(boolean insertAllPD) {
        this.insertAllPD = insertAllPD;
    }

    public String getLegacyProductGroupCode() {
        return legacyProductGroupCode;
    }

    public void setLegacyProductGroupCode(String legacyProductGroupCode) {
        this.legacyProductGroupCode = legacyProductGroupCode;
    }

    public TurnoverGroup getLossTurnoverGroup() {
        return lossTurnoverGroup;
    }

    public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup) {
        this.lossTurnoverGroup = lossTurnoverGroup;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public int getPriceCheck() {
        return priceCheck;
    }

    public void setPriceCheck(int priceCheck) {
        this.priceCheck = priceCheck;
    }

    public TurnoverGroup getRentNotRetTurnoverGroup() {
        return rentNotRetTurnoverGroup;
    }

    public void setRentNotRetTurnoverGroup(TurnoverGroup rentNotRetTurnoverGroup) {
        this.rentNotRetTurnoverGroup = rentNotRetTurnoverGroup;
    }

    public TurnoverGroup getRentTurnoverGroup() {
        return rentTurnoverGroup;
    }

    public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup) {
        this.rentTurnoverGroup = rentTurnoverGroup;
    }

    public TurnoverGroup getReplacementTurnoverGroup() {
        return replacementTurnoverGroup;
    }

    public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup) {
        this.replacementTurnoverGroup = replacementTurnoverGroup;
    }

    public TurnoverGroup getSalesTurnoverGroup() {
        return salesTurnoverGroup;
    }

    public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup) {
        this.salesTurnoverGroup = salesTurnoverGroup;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public List<TaxGroup> getTaxGroups() {
        return taxGroups;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getTaxGroups.
     */
    public void setTaxGroups(List<TaxGroup> taxGroups) {
        this.taxGroups = taxGroups;
    }

    public TurnoverGroup getWashCOGTurnoverGroup() {
        return washCOGTurnoverGroup;
    }

    public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup) {
        this.washCOGTurnoverGroup = washCOGTurnoverGroup;
    }

    public TurnoverGroup getWashTurnoverGroup() {
        return washTurnoverGroup;
    }

    public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup) {
        this.washTurnoverGroup = washTurnoverGroup;
    }

    public boolean isAllowBundleSort() {
        return allowBundleSort;
    }

    public void setAllowBundleSort(boolean allowBundleSort) {
        this.allowBundleSort = allowBundleSort;
    }

    public boolean isFixedStockroom() {
        return fixedStockroom;
    }

    public void setFixedStockroom(boolean fixedStockroom) {
        this.fixedStockroom = fixedStockroom;
    }

    public ProductGroupBM6 getProductGroupBM6() {
        return productGroupBM6;
    }

    public void setProductGroupBM6(ProductGroupBM6 productGroupBM6) {
        this.productGroupBM6 = productGroupBM6;
    }

    /**
     * A second PlantDepartment reference, separate from plantDepartment, so the two may name
     * different departments or be left null.
     */
    public PlantDepartment getSoilReceivingPlantDepartment() {
        return soilReceivingPlantDepartment;
    }

    public void setSoilReceivingPlantDepartment(PlantDepartment soilReceivingPlantDepartment) {
        this.soilReceivingPlantDepartment = soilReceivingPlantDepartment;
    }
}
