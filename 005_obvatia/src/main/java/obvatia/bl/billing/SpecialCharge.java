/*
 * Describes a charge: its code, tax and turnover groups, an optional restriction to one States
 * record, minimum and maximum bounds, invoice-amount limits, and an old and a new amount and
 * percentage. startDate decides which value of each pair is in force. getActiveAmount and
 * getActivePercentage both ask isOldValueActive, so the two switch on the same date. Both
 * constructors finish in fillDefaultValues, which resets the superclass first and then gives
 * strings empty text, numbers zero, references null and dbFlag 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;
import java.util.List;

public class SpecialCharge extends PersistentObjectDesc implements IPOChild {
    private boolean applyWhenSetForProductGroup;
    private boolean autoAddToNewCustomer;
    private String code;
    private int deliveryDays;
    private boolean enableBillAssure;
    private boolean fixedAmount;
    private int frequency;
    /**
     * hasMaxim and hasMinim are only flags; no method here compares an amount with maximumAmount
     * or minimumAmount, so any clamping happens in the caller.
     */
    private boolean hasMaxim;
    private boolean hasMinim;
    private boolean inASpecificState;
    private boolean includeInInvoiceMinimum;
    /**
     * Null by default, not an empty list, so callers must check it before iterating.
     */
    private List<InvoiceLineType> invoiceLineTypes;
    /**
     * maxInvoiceAmount and minInvoiceAmount are separate from maximumAmount and minimumAmount; all
     * four default to 0.
     */
    private double maxInvoiceAmount;
    private double maximumAmount;
    private double minInvoiceAmount;
    private double minimumAmount;
    /**
     * newAmount and newPercentage pair with oldAmount and oldPercentage, and startDate picks one
     * side of each pair.
     */
    private double newAmount;
    private double newPercentage;
    private double oldAmount;
    private double oldPercentage;
    /**
     * Read together with inASpecificState; defaults to null.
     */
    private States specificState;
    private Date startDate;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;
    /**
     * fillDefaultValues sets this to 'I' instead of the char default of zero, so every new
     * instance carries that flag until it is changed.
     */
    private char dbFlag;

    public SpecialCharge() {
        this(-1);
    }

    public SpecialCharge(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isApplyWhenSetForProductGroup() {
        return applyWhenSetForProductGroup;
    }

    public void setApplyWhenSetForProductGroup(boolean applyWhenSetForProductGroup) {
        this.applyWhenSetForProductGroup = applyWhenSetForProductGroup;
    }

    public boolean isAutoAddToNewCustomer() {
        return autoAddToNewCustomer;
    }

    public void setAutoAddToNewCustomer(boolean autoAddToNewCustomer) {
        this.autoAddToNewCustomer = autoAddToNewCustomer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDeliveryDays() {
        return deliveryDays;
    }

    public void setDeliveryDays(int deliveryDays) {
        this.deliveryDays = deliveryDays;
    }

    public boolean isEnableBillAssure() {
        return enableBillAssure;
    }

    public void setEnableBillAssure(boolean enableBillAssure) {
        this.enableBillAssure = enableBillAssure;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isHasMaxim() {
        return hasMaxim;
    }

    public void setHasMaxim(boolean hasMaxim) {
        this.hasMaxim = hasMaxim;
    }

    public boolean isHasMinim() {
        return hasMinim;
    }

    public void setHasMinim(boolean hasMinim) {
        this.hasMinim = hasMinim;
    }

    /**
     * Named get rather than is, unlike the other boolean getters; both forms are valid bean
     * getters for a primitive boolean.
     */
    public boolean getInASpecificState() {
        return inASpecificState;
    }

    public void setInASpecificState(boolean inASpecificState) {
        this.inASpecificState = inASpecificState;
    }

    public boolean isIncludeInInvoiceMinimum() {
        return includeInInvoiceMinimum;
    }

    public void setIncludeInInvoiceMinimum(boolean includeInInvoiceMinimum) {
        this.includeInInvoiceMinimum = includeInInvoiceMinimum;
    }

    /**
     * Returns the stored list itself, so edits made through it change this charge.
     */
    public List<InvoiceLineType> getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public double getMaxInvoiceAmount() {
        return maxInvoiceAmount;
    }

    public void setMaxInvoiceAmount(double maxInvoiceAmount) {
        this.maxInvoiceAmount = maxInvoiceAmount;
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public double getNewPercentage() {
        return newPercentage;
    }

    public void setNewPercentage(double newPercentage) {
        this.newPercentage = newPercentage;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public double getOldPercentage() {
        return oldPercentage;
    }

    public void setOldPercentage(double oldPercentage) {
        this.oldPercentage = oldPercentage;
    }

    public States getSpecificState() {
        return specificState;
    }

    public void setSpecificState(States specificState) {
        this.specificState = specificState;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Superclass defaults are restored first. code becomes empty text, not null, while
     * specificState, startDate and both groups become null.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        applyWhenSetForProductGroup = false;
        autoAddToNewCustomer = false;
        code = "";
        deliveryDays = 0;
        enableBillAssure = false;
        fixedAmount = false;
        frequency = 0;
        hasMaxim = false;
        hasMinim = false;
        inASpecificState = false;
        includeInInvoiceMinimum = false;
        invoiceLineTypes = null;
        maxInvoiceAmount = 0;
        maximumAmount = 0;
        minInvoiceAmount = 0;
        minimumAmount = 0;
        newAmount = 0;
        newPercentage = 0;
        oldAmount = 0;
        oldPercentage = 0;
        specificState = null;
        startDate = null;
        taxGroup = null;
        turnoverGroup = null;
        dbFlag = 'I';
    }

    /**
     * The amount valid on the given date: the new amount from the start date on, the old one
     * before it.
     */
    public double getActiveAmount(Date date) {
        // Example: with oldAmount 10 and newAmount 12, a date before startDate gives 10, startDate
        // itself or later gives 12, and a null date or a null startDate gives 12.
        return isOldValueActive(date) ? oldAmount : newAmount;
    }

    /**
     * Follows the same rule as getActiveAmount: with oldPercentage 5 and newPercentage 7, a date
     * before startDate gives 5, and any other date gives 7.
     */
    public double getActivePercentage(Date date) {
        return isOldValueActive(date) ? oldPercentage : newPercentage;
    }

    private boolean isOldValueActive(Date date) {
        // True only when both dates are set and the given one is strictly before startDate.
        // before() is false on equal dates, so the start day already uses the new values.
        return startDate != null && date != null && date.before(startDate);
    }

    /**
     * A charge that is a percentage rather than a fixed amount is computed from the invoice amount.
     */
    public boolean dependsOnInvoiceAmount() {
        // Reads only the flag; no amount, percentage or invoice total is consulted here.
        return !fixedAmount;
    }
}
