/*
 * Carries an invoice line's values in one currency: the amount, unit price and repair price per
 * minute, plus the currency itself and an integer currency type. The fields are read and written
 * directly. fillDefaultValues, called by the id constructor, zeroes the numbers and nulls the
 * currency.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class InvoiceLineCurrency extends PersistentObject {
    /**
     * amount is not computed from price here; each numeric field is stored exactly as set.
     */
    private double amount;
    private Currency currency;
    /**
     * invoiceCurrencyType is a bare int code accepted without validation, and it defaults to 0.
     */
    private int invoiceCurrencyType;
    private double price;
    private double repairPricePerMinute;

    public InvoiceLineCurrency() {
        this(-1);
    }

    public InvoiceLineCurrency(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getRepairPricePerMinute() {
        return repairPricePerMinute;
    }

    public void setRepairPricePerMinute(double repairPricePerMinute) {
        this.repairPricePerMinute = repairPricePerMinute;
    }

    public void fillDefaultValues() {
        amount = 0;
        currency = null;
        invoiceCurrencyType = 0;
        price = 0;
        repairPricePerMinute = 0;
    }
}
