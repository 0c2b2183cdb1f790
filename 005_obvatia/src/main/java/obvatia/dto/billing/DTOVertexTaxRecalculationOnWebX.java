package obvatia.dto.billing;

import java.io.Serializable;

public class DTOVertexTaxRecalculationOnWebX implements Serializable {
    private static final long serialVersionUID = 1L;

    private double amount;
    private double doubleValue1;
    private double doubleValue6;
    private boolean extend;
    private int invoiceAmountDecimals;
    private long invoiceHeaderID;
    private long invoiceLineID;
    private int invoiceLineTypeID;
    private long routeControlID;
    private long routeTransactionID;
    private boolean routeTransactionLinkedToExistingInvoiceLine;
    private int routeTransactionTypeID;
    private long stopID;
    private double totalTax;
    private double totalTaxPercentage;

    public DTOVertexTaxRecalculationOnWebX() {
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDoubleValue1(double doubleValue1) {
        this.doubleValue1 = doubleValue1;
    }

    public void setDoubleValue6(double doubleValue6) {
        this.doubleValue6 = doubleValue6;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public void setInvoiceLineTypeID(int invoiceLineTypeID) {
        this.invoiceLineTypeID = invoiceLineTypeID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public void setRouteTransactionID(long routeTransactionID) {
        this.routeTransactionID = routeTransactionID;
    }

    public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine) {
        this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
    }

    public void setRouteTransactionTypeID(int routeTransactionTypeID) {
        this.routeTransactionTypeID = routeTransactionTypeID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public void setTotalTaxPercentage(double totalTaxPercentage) {
        this.totalTaxPercentage = totalTaxPercentage;
    }
}
