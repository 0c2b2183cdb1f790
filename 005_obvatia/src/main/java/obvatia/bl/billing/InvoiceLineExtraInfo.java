/*
 * Holds extra pricing and tax figures for an invoice line: a general price list id, a price list
 * type, a total tax and a tax percentage. The fields are stored directly, and the id constructor
 * zeroes all four through fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineExtraInfo extends PersistentObject {
    /**
     * The price list is kept as a raw long id rather than an object reference, and it is 0 until
     * set.
     */
    private long generalPriceListId;
    private int priceListType;
    /**
     * totalTax is not computed from totalTaxPercentage; the two are set independently.
     */
    private double totalTax;
    private double totalTaxPercentage;

    public InvoiceLineExtraInfo() {
        this(-1);
    }

    public InvoiceLineExtraInfo(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getGeneralPriceListId() {
        return generalPriceListId;
    }

    public void setGeneralPriceListId(long generalPriceListId) {
        this.generalPriceListId = generalPriceListId;
    }

    public int getPriceListType() {
        return priceListType;
    }

    public void setPriceListType(int priceListType) {
        this.priceListType = priceListType;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public double getTotalTaxPercentage() {
        return totalTaxPercentage;
    }

    public void setTotalTaxPercentage(double totalTaxPercentage) {
        this.totalTaxPercentage = totalTaxPercentage;
    }

    public void fillDefaultValues() {
        generalPriceListId = 0;
        priceListType = 0;
        totalTax = 0;
        totalTaxPercentage = 0;
    }
}
