/*
 * Holds an amount and a percentage tied to an invoice line and a tax group, together with an int
 * tax type and an int jurisdiction layer. The line is held as a back reference to the InvoiceLine
 * it belongs to.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineTax extends PersistentObject {
    private double amount;
    private double percentage;
    private InvoiceLine invoiceLine;
    private TaxGroup taxGroup;
    private int taxType;
    private int jurisdictionLayer;

    public InvoiceLineTax() {
        this(-1);
    }

    public InvoiceLineTax(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public int getJurisdictionLayer() {
        return jurisdictionLayer;
    }

    public void setJurisdictionLayer(int jurisdictionLayer) {
        this.jurisdictionLayer = jurisdictionLayer;
    }

    /**
     * Resets only amount and percentage and does not call the superclass version. The line, tax
     * group, tax type and jurisdiction layer keep their current values, which on a new object are
     * null and 0.
     */
    public void fillDefaultValues() {
        amount = 0;
        percentage = 0;
    }
}
