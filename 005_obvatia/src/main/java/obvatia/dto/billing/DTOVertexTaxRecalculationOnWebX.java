/*
 * Holds one invoice-line record for a tax recalculation: amounts, tax totals and a tax percentage,
 * the number of decimals for invoice amounts, the invoice header, line and line type, and route
 * control, route transaction and stop IDs. It also has flags for extension and for linkage to an
 * existing invoice line. It is a mutable bean with a getter and setter per field and does no
 * calculation, so rounding to invoiceAmountDecimals is left to the code that fills or reads it.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOVertexTaxRecalculationOnWebX implements Serializable {
    /**
     * Fixed at 1L so serialized copies stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Doubles are stored exactly as set, with no rounding, sign or NaN check.
     */
    private double amount;
    private double doubleValue1;
    private double doubleValue6;
    private boolean extend;
    /**
     * Any int is accepted, including 0 or negative values.
     */
    private int invoiceAmountDecimals;
    private long invoiceHeaderID;
    private long invoiceLineID;
    private int invoiceLineTypeID;
    private long routeControlID;
    private long routeTransactionID;
    /**
     * Booleans read false until set.
     */
    private boolean routeTransactionLinkedToExistingInvoiceLine;
    private int routeTransactionTypeID;
    private long stopID;
    /**
     * totalTax and totalTaxPercentage are independent fields; nothing here keeps them consistent
     * with amount.
     */
    private double totalTax;
    private double totalTaxPercentage;

    /**
     * All IDs and totals start at 0 and all flags at false.
     */
    public DTOVertexTaxRecalculationOnWebX() {
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public double getDoubleValue6() {
        return doubleValue6;
    }

    public void setDoubleValue6(double doubleValue6) {
        this.doubleValue6 = doubleValue6;
    }

    /**
     * Boolean accessors in this class use the get prefix, not is.
     */
    public boolean getExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public int getInvoiceAmountDecimals() {
        return invoiceAmountDecimals;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public int getInvoiceLineTypeID() {
        return invoiceLineTypeID;
    }

    public void setInvoiceLineTypeID(int invoiceLineTypeID) {
        this.invoiceLineTypeID = invoiceLineTypeID;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public long getRouteTransactionID() {
        return routeTransactionID;
    }

    public void setRouteTransactionID(long routeTransactionID) {
        this.routeTransactionID = routeTransactionID;
    }

    public boolean getRouteTransactionLinkedToExistingInvoiceLine() {
        return routeTransactionLinkedToExistingInvoiceLine;
    }

    public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine) {
        this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
    }

    public int getRouteTransactionTypeID() {
        return routeTransactionTypeID;
    }

    public void setRouteTransactionTypeID(int routeTransactionTypeID) {
        this.routeTransactionTypeID = routeTransactionTypeID;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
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
}
