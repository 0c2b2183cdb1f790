/*
 * Configures one kind of invoice line. It holds four flags (special-charge definition, minimum
 * calculation, PO check and rebill adjustment), two description strings, an int tax type, an int
 * type code, a turnover group, and lists of special charges and subtypes. It is a plain holder:
 * the constructors store the id and call fillDefaultValues, which applies the superclass defaults
 * first. InvoiceLineProduct refers to one of these as its parent line type.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

import java.util.List;

public class InvoiceLineType extends PersistentObjectDesc {
    /**
     * The four flags are independent booleans that all default to false; nothing here ties one to
     * another.
     */
    private boolean defineSpecialCharge;
    private String description;
    private String factoryDescription;
    private boolean includeInMinimumCalc;
    private boolean includePOCheck;
    private boolean rebillAdjustment;
    /**
     * specialCharges and subType start as null rather than empty. Their getters return the stored
     * list itself, so a caller's changes to it are seen by this object.
     */
    private List<SpecialCharge> specialCharges;
    private List<InvoiceLineSubType> subType;
    /**
     * taxType and type are raw ints that default to 0; any int a caller sets is stored without a
     * range check.
     */
    private int taxType;
    private TurnoverGroup turnoverGroup;
    private int type;

    public InvoiceLineType() {
        this(-1);
    }

    public InvoiceLineType(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isDefineSpecialCharge() {
        return defineSpecialCharge;
    }

    public void setDefineSpecialCharge(boolean defineSpecialCharge) {
        this.defineSpecialCharge = defineSpecialCharge;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isIncludeInMinimumCalc() {
        return includeInMinimumCalc;
    }

    public void setIncludeInMinimumCalc(boolean includeInMinimumCalc) {
        this.includeInMinimumCalc = includeInMinimumCalc;
    }

    public boolean isIncludePOCheck() {
        return includePOCheck;
    }

    public void setIncludePOCheck(boolean includePOCheck) {
        this.includePOCheck = includePOCheck;
    }

    public boolean isRebillAdjustment() {
        return rebillAdjustment;
    }

    public void setRebillAdjustment(boolean rebillAdjustment) {
        this.rebillAdjustment = rebillAdjustment;
    }

    public List<SpecialCharge> getSpecialCharges() {
        return specialCharges;
    }

    public void setSpecialCharges(List<SpecialCharge> specialCharges) {
        this.specialCharges = specialCharges;
    }

    public List<InvoiceLineSubType> getSubType() {
        return subType;
    }

    public void setSubType(List<InvoiceLineSubType> subType) {
        this.subType = subType;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Applies the superclass defaults first, then sets both description strings to empty strings,
     * both lists and the turnover group to null, and the flags and ints to false and 0.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        defineSpecialCharge = false;
        description = "";
        factoryDescription = "";
        includeInMinimumCalc = false;
        includePOCheck = false;
        rebillAdjustment = false;
        specialCharges = null;
        subType = null;
        taxType = 0;
        turnoverGroup = null;
        type = 0;
    }
}
