/*
 * Describes a quality grade of garments, with code, description, flags and valuation settings, and
 * supplies a static rule that picks the default grade from a customer and a reason code. The
 * instance fields are plain stored values; the static method works from the objects passed in and
 * touches no instance state.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;

public class QualityGrade extends PersistentObjectDesc {

    private String code;
    private boolean defectItem;
    private String description;
    private boolean newGarment;
    private int priority;
    private int stockValuationMethod;
    /**
     * Stored as given, with no range check.
     */
    private double internalValuePercentage;
    /**
     * This flag is separate from the static determineDefaultGrade method below, which never reads
     * it.
     */
    private boolean determineDefaultGrade;
    private boolean conversionGrade;

    public QualityGrade() {
        this(-1);
    }

    public QualityGrade(long id) {
        super(id);
    }

    /**
     * Runs the inherited fillDefaultValues only when useFillDefault is true; the other two
     * constructors never call it, so their fields keep Java defaults.
     */
    public QualityGrade(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDefectItem() {
        return defectItem;
    }

    public void setDefectItem(boolean defectItem) {
        this.defectItem = defectItem;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNewGarment() {
        return newGarment;
    }

    public void setNewGarment(boolean newGarment) {
        this.newGarment = newGarment;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getStockValuationMethod() {
        return stockValuationMethod;
    }

    public void setStockValuationMethod(int stockValuationMethod) {
        this.stockValuationMethod = stockValuationMethod;
    }

    public double getInternalValuePercentage() {
        return internalValuePercentage;
    }

    public void setInternalValuePercentage(double internalValuePercentage) {
        this.internalValuePercentage = internalValuePercentage;
    }

    /**
     * The grade to issue when neither the work order nor the inventory asks for a special grade:
     * the customer's first issue grade for a first issue reason, otherwise the customer's grade;
     * null when the customer has none.
     */
    public static QualityGrade determineDefaultGrade(long productID, long sizeDefinitionID, Customer customer,
            WearerEmployment wearerEmployment, ReasonCode reasonCode) {
        // Without a customer there is no grade to take, so the method returns null before touching
        // the reason code.
        if (customer == null) {
            return null;
        }
        // Example: a reason code with firstIssue true and a customer whose first issue grade is
        // set returns that grade; if the reason code is null, is not a first issue, or the
        // customer has no first issue grade, control falls through to the customer's own grade.
        if (reasonCode != null && reasonCode.isFirstIssue() && customer.getFirstIssueGrade() != null) {
            return customer.getFirstIssueGrade();
        }
        return customer.getQualityGrade();
    }

    public boolean isDetermineDefaultGrade() {
        return determineDefaultGrade;
    }

    public void setDetermineDefaultGrade(boolean determineDefaultGrade) {
        this.determineDefaultGrade = determineDefaultGrade;
    }

    public boolean isConversionGrade() {
        return conversionGrade;
    }

    public void setConversionGrade(boolean conversionGrade) {
        this.conversionGrade = conversionGrade;
    }
}
