package obvatia.bl.product;

import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.PlantDepartment;

public class ProductGroup extends PersistentObjectDesc {

    private boolean active;
    private Activity activity;
    private TurnoverGroup advanceTurnoverGroup;
    private String code;
    private boolean correctionOverDeliveries;
    private boolean correctionShortages;
    private TurnoverGroup correctionsTurnoverGroup;
    private boolean defActive;
    private boolean defExcludeCorrOverDeliveries;
    private boolean defExcludeCorrShortages;
    private boolean defLegacyCode;
    private String description;
    private boolean insertAllPD;
    private String legacyProductGroupCode;
    private TurnoverGroup lossTurnoverGroup;
    private PlantDepartment plantDepartment;
    private int priceCheck;
    private TurnoverGroup rentNotRetTurnoverGroup;
    private TurnoverGroup rentTurnoverGroup;
    private TurnoverGroup replacementTurnoverGroup;
    private TurnoverGroup salesTurnoverGroup;
    private TaxGroup taxGroup;
    private List<TaxGroup> taxGroups;
    private TurnoverGroup washCOGTurnoverGroup;
    private TurnoverGroup washTurnoverGroup;

    public ProductGroup() {
        this(-1);
    }

    public ProductGroup(long id) {
        super(id);
    }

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

    public boolean isDefExcludeCorrOverDeliveries() {
        return defExcludeCorrOverDeliveries;
    }

    public boolean isDefExcludeCorrShortages() {
        return defExcludeCorrShortages;
    }

    public boolean isDefLegacyCode() {
        return defLegacyCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInsertAllPD(boolean insertAllPD) {
        this.insertAllPD = insertAllPD;
    }

    public String getLegacyProductGroupCode() {
        return legacyProductGroupCode;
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

    public List<TaxGroup> getTaxGroups() {
        return taxGroups;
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
}
