/*
 * Holds one invoice-line record for a minimum invoice amount check: an amount and a minimum
 * amount, an approval status, the invoice header and line it belongs to, and route control, route
 * transaction and stop IDs. It also has flags for extension, for linkage to an existing invoice
 * line and for whether the minimum applies. It is a mutable bean with a getter and setter per
 * field and no logic of its own, so any comparison of amount against minInvoiceAmount happens in
 * calling code.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOMinInvoiceAmount implements Serializable {
    /**
     * Fixed at 1L; serialized instances stay readable after compatible field changes only while
     * this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored exactly as set: no rounding, sign or NaN check is applied, here or to
     * minInvoiceAmount and doubleValue1.
     */
    private double amount;
    private int approvalStatus;
    private double doubleValue1;
    private boolean extend;
    /**
     * All IDs are primitive longs, so an ID never set reads as 0, not null.
     */
    private long invoiceHeaderID;
    private long invoiceLineID;
    private int invoiceLineTypeID;
    private double minInvoiceAmount;
    private long routeControlID;
    private long routeTransactionID;
    /**
     * Boolean flags read false until set, so a fresh instance counts as not extended, not linked
     * and not subject to the minimum.
     */
    private boolean routeTransactionLinkedToExistingInvoiceLine;
    private int routeTransactionTypeID;
    private long stopID;
    private boolean subjectToMinimum;

    /**
     * Leaves every field at its Java default: 0, 0.0 or false.
     */
    public DTOMinInvoiceAmount() {
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public double getDoubleValue1() {
        return doubleValue1;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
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

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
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

    public boolean isRouteTransactionLinkedToExistingInvoiceLine() {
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

    public boolean isSubjectToMinimum() {
        return subjectToMinimum;
    }

    public void setSubjectToMinimum(boolean subjectToMinimum) {
        this.subjectToMinimum = subjectToMinimum;
    }
}
