/*
 * Represents an invoice line that carries minimum, maximum and over amounts, a percentage, repair
 * minutes, a tax authority type, a transaction date and type, a special charge and an optional
 * container line, on top of the InvoiceLine fields. The two named fill methods both start from
 * fillDefaultValues, then set the billed quantity to 1 and turn on the extend flag; the tax-group
 * variant also clears subject-to-minimum.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.containerbilling.InvoiceLineContainer;

import java.sql.Date;

public class InvoiceLineVarious extends InvoiceLine {
    private InvoiceLineContainer invoiceLineContainer;
    /**
     * minimumAmount, maximumAmount and overAmount are stored exactly as given; nothing here orders
     * or clamps them against each other.
     */
    private double maximumAmount;
    private double minimumAmount;
    private double overAmount;
    private double percentage;
    private int repairNumberOfMinutes;
    private SpecialCharge specialCharge;
    private int taxAuthorityType;
    private Date transactionDate;
    private int transactionType;

    public InvoiceLineVarious() {
        this(-1);
    }

    public InvoiceLineVarious(long id) {
        super(id);
        fillDefaultValues();
    }

    public InvoiceLineContainer getInvoiceLineContainer() {
        return invoiceLineContainer;
    }

    public void setInvoiceLineContainer(InvoiceLineContainer invoiceLineContainer) {
        this.invoiceLineContainer = invoiceLineContainer;
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public int getRepairNumberOfMinutes() {
        return repairNumberOfMinutes;
    }

    public void setRepairNumberOfMinutes(int repairNumberOfMinutes) {
        this.repairNumberOfMinutes = repairNumberOfMinutes;
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }

    public int getTaxAuthorityType() {
        return taxAuthorityType;
    }

    public void setTaxAuthorityType(int taxAuthorityType) {
        this.taxAuthorityType = taxAuthorityType;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Resets the inherited fields through the superclass first, then sets every field declared
     * here to null or 0.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        invoiceLineContainer = null;
        maximumAmount = 0;
        minimumAmount = 0;
        overAmount = 0;
        percentage = 0;
        repairNumberOfMinutes = 0;
        specialCharge = null;
        taxAuthorityType = 0;
        transactionDate = null;
        transactionType = 0;
    }

    /**
     * Defaults of a special charge line: one billed unit, extended, no amounts yet.
     */
    public void fillDefaultValuesSpecialCharges() {
        // Must come first: values set after it are not overwritten by it, whereas calling it last
        // would undo the billed quantity and extend flag.
        fillDefaultValues();
        // Uses the setter inherited from InvoiceLine; the value 1 replaces the default billed
        // quantity.
        setBilledQty(1);
        setExtend(true);
    }

    /**
     * Defaults of a tax line: one billed unit, extended, and never subject to the minimum.
     */
    public void fillDefaultValuesTaxGroup() {
        fillDefaultValues();
        setBilledQty(1);
        setExtend(true);
        // Only this tax variant clears subject-to-minimum; the special-charge variant leaves it at
        // whatever the inherited defaults set.
        setSubjectToMinimum(false);
    }
}
