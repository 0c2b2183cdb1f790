/*
 * Holds a weighing category as a plain mutable record on top of PersistentObjectDesc. It carries a
 * code, several description forms, a set of flags, export and legacy data, and links to an
 * activity, an MIS product, a registration unit, a turnover group and tax groups. No getter or
 * setter computes or checks anything: each getter returns the field as last set. The defaults
 * (false, 0, null) stay in place until a setter or the three-argument constructor fills them.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class WeighingCategory extends PersistentObjectDesc {

    private boolean active;
    private Activity activity;
    private int chargeUnit;
    private String code;
    /**
     * A plain String kept apart from strDescription and from the descriptions that the
     * three-argument constructor adds through the inherited addDescription. None of these three is
     * derived from another here.
     */
    private String description;
    private long EANNumber;
    private Timestamp exportDate;
    private boolean extraInput;
    private boolean inUseByCustomers;
    private double internalCalcPercentage;
    private String legacyWeighingCategoryCode;
    private MISProduct misProduct;
    private RegistrationUnit registrationUnit;
    private boolean residentialLaundry;
    private boolean rewash;
    /**
     * A raw ArrayList, so element types are not checked at compile time. The setter stores the
     * caller's list itself and the getter hands out that same list, so a change made through
     * either side is seen by this object.
     */
    private ArrayList specialCharges;
    private String strDescription;
    /**
     * A raw list of tax groups, held apart from the single taxGroup field below; nothing in this
     * class keeps the two in step.
     */
    private ArrayList taxGroups;
    private TurnoverGroup turnoverGroup;
    /**
     * A byte stored exactly as given, with no range check and no meaning assigned here.
     */
    private byte weightingUse;
    private TaxGroup taxGroup;

    /**
     * Delegates with id -1, so every construction path runs through the id constructor and the
     * superclass setup it triggers.
     */
    public WeighingCategory() {
        this(-1);
    }

    public WeighingCategory(long id) {
        super(id);
    }

    /**
     * Sets the id and the code, then hands the description object to the inherited addDescription
     * rather than to the description String field. All other fields keep their defaults.
     */
    public WeighingCategory(long id, String code, DescriptionObject description) {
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

    public int getChargeUnit() {
        return chargeUnit;
    }

    public void setChargeUnit(int chargeUnit) {
        this.chargeUnit = chargeUnit;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getEANNumber() {
        return EANNumber;
    }

    public void setEANNumber(long EANNumber) {
        this.EANNumber = EANNumber;
    }

    public Timestamp getExportDate() {
        return exportDate;
    }

    public void setExportDate(Timestamp exportDate) {
        this.exportDate = exportDate;
    }

    public boolean isExtraInput() {
        return extraInput;
    }

    public void setExtraInput(boolean extraInput) {
        this.extraInput = extraInput;
    }

    public boolean isInUseByCustomers() {
        return inUseByCustomers;
    }

    public void setInUseByCustomers(boolean inUseByCustomers) {
        this.inUseByCustomers = inUseByCustomers;
    }

    /**
     * No scale or bounds are applied, and the value comes back exactly as set; for example, 12.5
     * is returned as 12.5.
     */
    public double getInternalCalcPercentage() {
        return internalCalcPercentage;
    }

    public void setInternalCalcPercentage(double internalCalcPercentage) {
        this.internalCalcPercentage = internalCalcPercentage;
    }

    public String getLegacyWeighingCategoryCode() {
        return legacyWeighingCategoryCode;
    }

    public void setLegacyWeighingCategoryCode(String legacyWeighingCategoryCode) {
        this.legacyWeighingCategoryCode = legacyWeighingCategoryCode;
    }

    public MISProduct getMisProduct() {
        return misProduct;
    }

    public void setMisProduct(MISProduct misProduct) {
        this.misProduct = misProduct;
    }

    public RegistrationUnit getRegistrationUnit() {
        return registrationUnit;
    }

    public void setRegistrationUnit(RegistrationUnit registrationUnit) {
        this.registrationUnit = registrationUnit;
    }

    public boolean isResidentialLaundry() {
        return residentialLaundry;
    }

    public void setResidentialLaundry(boolean residentialLaundry) {
        this.residentialLaundry = residentialLaundry;
    }

    public boolean isRewash() {
        return rewash;
    }

    public void setRewash(boolean rewash) {
        this.rewash = rewash;
    }

    public ArrayList getSpecialCharges() {
        return specialCharges;
    }

    public void setSpecialCharges(ArrayList specialCharges) {
        this.specialCharges = specialCharges;
    }

    public String getStrDescription() {
        return strDescription;
    }

    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public ArrayList getTaxGroups() {
        return taxGroups;
    }

    public void setTaxGroups(ArrayList taxGroups) {
        this.taxGroups = taxGroups;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public byte getWeightingUse() {
        return weightingUse;
    }

    public void setWeightingUse(byte weightingUse) {
        this.weightingUse = weightingUse;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }
}
