/*
 * Keeps the currency side of an invoice header: the currency, its exchange rate and rate date, a
 * currency type code and five amounts. The constructors pass the id to the superclass and then
 * reset every field with fillDefaultValues. roundEUAmounts is the only method with logic, and it
 * changes the amounts in place. A second call with type 1 therefore finds payThisAmount already on
 * a 5-cent step and overwrites roundingAmount with 0.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

import java.sql.Date;

public class InvoiceHeaderCurrency extends PersistentObject {
    private Currency currency;
    private double exchangeRate;
    private Date exchangeRateDate;
    private int invoiceCurrencyType;
    private double payThisAmount;
    private double preBillAmount;
    private double roundingAmount;
    private double totalAmountExclVAT;
    private double underUseAmount;

    public InvoiceHeaderCurrency() {
        this(-1);
    }

    public InvoiceHeaderCurrency(long id) {
        super(id);
        fillDefaultValues();
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public int getInvoiceCurrencyType() {
        return invoiceCurrencyType;
    }

    public void setInvoiceCurrencyType(int invoiceCurrencyType) {
        this.invoiceCurrencyType = invoiceCurrencyType;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getPreBillAmount() {
        return preBillAmount;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public double getUnderUseAmount() {
        return underUseAmount;
    }

    public void setUnderUseAmount(double underUseAmount) {
        this.underUseAmount = underUseAmount;
    }

    public void fillDefaultValues() {
        currency = null;
        exchangeRate = 0;
        exchangeRateDate = null;
        invoiceCurrencyType = 0;
        payThisAmount = 0;
        preBillAmount = 0;
        roundingAmount = 0;
        totalAmountExclVAT = 0;
        underUseAmount = 0;
    }

    /**
     * Rounds the amounts to whole cents the way EU invoices are paid; for cash collection (real
     * collection type 1) the amount to pay is rounded to the nearest 5 cents and the difference is
     * kept as rounding amount.
     */
    public void roundEUAmounts(int realCollectionType) {
        // Each amount is scaled to cents, rounded with Math.round (halves go up, towards positive
        // infinity) and scaled back. exchangeRate and roundingAmount are not touched by this step.
        payThisAmount = Math.round(payThisAmount * 100) / 100.0;
        preBillAmount = Math.round(preBillAmount * 100) / 100.0;
        totalAmountExclVAT = Math.round(totalAmountExclVAT * 100) / 100.0;
        underUseAmount = Math.round(underUseAmount * 100) / 100.0;
        if (realCollectionType == 1) {
            // This step uses the cent-rounded payThisAmount, and roundingAmount must be computed
            // before payThisAmount is overwritten. Example: 12.37 gives 12.37 * 20 = 247.4, which
            // rounds to 247, so the new payThisAmount is 12.35 and roundingAmount is
            // round(-2.0...) / 100 = -0.02. For any other collection type, roundingAmount keeps
            // its previous value.
            double rounded = Math.round(payThisAmount * 20) / 20.0;
            roundingAmount = Math.round((rounded - payThisAmount) * 100) / 100.0;
            payThisAmount = rounded;
        }
    }
}
