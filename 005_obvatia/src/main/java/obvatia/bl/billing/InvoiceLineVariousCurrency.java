/*
 * Holds a price, an over amount and a VAT amount in one given currency, along with an int currency
 * type. The constructors store the id and then clear all of these fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class InvoiceLineVariousCurrency extends PersistentObject {
    private Currency currency;
    private int invoiceCurrencyType;
    private double overAmount;
    private double price;
    private double vatAmount;

    public InvoiceLineVariousCurrency() {
        this(-1);
    }

    public InvoiceLineVariousCurrency(long id) {
        super(id);
        fillDefaultValues();
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public int getInvoiceCurrencyType() {
        return invoiceCurrencyType;
    }

    public void setInvoiceCurrencyType(int invoiceCurrencyType) {
        this.invoiceCurrencyType = invoiceCurrencyType;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    /**
     * Does not call the superclass version. It sets currency to null and the currency type and all
     * three amounts to 0, so a new object has no currency until one is set.
     */
    public void fillDefaultValues() {
        currency = null;
        invoiceCurrencyType = 0;
        overAmount = 0;
        price = 0;
        vatAmount = 0;
    }
}
