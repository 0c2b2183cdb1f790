/*
 * Holds one activity record tied to an invoice line: an amount and billed quantity, the cost
 * center and processing business unit involved, and the week and year it falls in. The fields are
 * plain storage that getters and setters read and write directly. The id constructor runs
 * fillDefaultValues, so every new instance starts with zero numbers and null references.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;

public class InvoiceLineActivity extends PersistentObject {
    private double amount;
    private double billedQty;
    private CostCenter costCenter;
    private InvoiceLine invoiceLine;
    private BusinessUnit processingBusinessUnit;
    /**
     * week and year are plain ints with no range check, and both stay 0 until a setter runs.
     */
    private int week;
    private int year;

    /**
     * Delegates to the id constructor with -1, so both construction paths end in the same
     * defaults.
     */
    public InvoiceLineActivity() {
        this(-1);
    }

    public InvoiceLineActivity(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * This method is public, so a caller can also use it to clear an existing instance. It does
     * not touch the id passed to PersistentObject.
     */
    public void fillDefaultValues() {
        amount = 0;
        billedQty = 0;
        costCenter = null;
        invoiceLine = null;
        processingBusinessUnit = null;
        week = 0;
        year = 0;
    }
}
