/*
 * Holds one invoice header for adjustment: ordering, bill-to and delivered-to customers, route and
 * stop data, amounts, comments and flags. Every field has a getter and a setter except
 * invoiceNumber. invoiceNumber is fixed through the constructor, which runs fillDefaultValues
 * first and then stores the given number. The no-argument constructor gives id -1 and invoice
 * number 0.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForInvoiceAdj extends PersistentObject {
    /**
     * Three customer roles each carry an ID, name and number: bill-to, the plain customer and
     * delivered-to. They are independent fields, and nothing keeps a triple in step.
     */
    private long billToCustomerID;
    private String billToCustomerName;
    private long billToCustomerNumber;
    /**
     * cashCollected, payThisAmount and prebillAmount are separate doubles that default to 0; no
     * total or difference is computed here.
     */
    private double cashCollected;
    private long customerID;
    private String customerName;
    private long customerNumber;
    private long delToCustomerID;
    private String delToCustomerName;
    private long delToCustomerNumber;
    /**
     * Read through getFullCreditRouteTransactions, a get-prefixed name as for getToReBill, so
     * callers must use that exact name.
     */
    private boolean fullCreditRouteTransactions;
    private String invoiceComments;
    private Date invoiceDate;
    private int invoiceType;
    /**
     * Like invoiceDate, fillDefaultValues leaves this null, so both dates need a null check before
     * use.
     */
    private Date originalInvoiceDate;
    private double payThisAmount;
    private double prebillAmount;
    private long routeControlID;
    private long routeID;
    /**
     * routeNumber and stopNumber are int while routeID, stopID and routeControlID are long, so the
     * two number fields cannot hold values beyond the int range.
     */
    private int routeNumber;
    private String routeStopCode;
    private long stopID;
    private int stopNumber;
    private boolean toReBill;
    /**
     * Has only a getter, and its value comes from the constructor argument.
     */
    private long invoiceNumber;

    public long getBillToCustomerID() {
        return billToCustomerID;
    }

    public void setBillToCustomerID(long billToCustomerID) {
        this.billToCustomerID = billToCustomerID;
    }

    public String getBillToCustomerName() {
        return billToCustomerName;
    }

    public void setBillToCustomerName(String billToCustomerName) {
        this.billToCustomerName = billToCustomerName;
    }

    public long getBillToCustomerNumber() {
        return billToCustomerNumber;
    }

    public void setBillToCustomerNumber(long billToCustomerNumber) {
        this.billToCustomerNumber = billToCustomerNumber;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getDelToCustomerID() {
        return delToCustomerID;
    }

    public void setDelToCustomerID(long delToCustomerID) {
        this.delToCustomerID = delToCustomerID;
    }

    public String getDelToCustomerName() {
        return delToCustomerName;
    }

    public void setDelToCustomerName(String delToCustomerName) {
        this.delToCustomerName = delToCustomerName;
    }

    public long getDelToCustomerNumber() {
        return delToCustomerNumber;
    }

    public void setDelToCustomerNumber(long delToCustomerNumber) {
        this.delToCustomerNumber = delToCustomerNumber;
    }

    public boolean getFullCreditRouteTransactions() {
        return fullCreditRouteTransactions;
    }

    public void setFullCreditRouteTransactions(boolean fullCreditRouteTransactions) {
        this.fullCreditRouteTransactions = fullCreditRouteTransactions;
    }

    public String getInvoiceComments() {
        return invoiceComments;
    }

    public void setInvoiceComments(String invoiceComments) {
        this.invoiceComments = invoiceComments;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Date getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(Date originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getPrebillAmount() {
        return prebillAmount;
    }

    public void setPrebillAmount(double prebillAmount) {
        this.prebillAmount = prebillAmount;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getRouteStopCode() {
        return routeStopCode;
    }

    public void setRouteStopCode(String routeStopCode) {
        this.routeStopCode = routeStopCode;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public boolean getToReBill() {
        return toReBill;
    }

    public void setToReBill(boolean toReBill) {
        this.toReBill = toReBill;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    /**
     * Resets invoiceNumber along with the rest, and nothing here can set it again. For example,
     * new DTOInvoiceHeaderForInvoiceAdj(5, 1001) reads back 1001, but after fillDefaultValues()
     * getInvoiceNumber returns 0.
     */
    public void fillDefaultValues() {
        billToCustomerID = 0;
        billToCustomerName = "";
        billToCustomerNumber = 0;
        cashCollected = 0;
        customerID = 0;
        customerName = "";
        customerNumber = 0;
        delToCustomerID = 0;
        delToCustomerName = "";
        delToCustomerNumber = 0;
        fullCreditRouteTransactions = false;
        invoiceComments = "";
        invoiceDate = null;
        invoiceType = 0;
        originalInvoiceDate = null;
        payThisAmount = 0;
        prebillAmount = 0;
        routeControlID = 0;
        routeID = 0;
        routeNumber = 0;
        routeStopCode = "";
        stopID = 0;
        stopNumber = 0;
        toReBill = false;
        invoiceNumber = 0;
    }

    public DTOInvoiceHeaderForInvoiceAdj() {
        // Gives id -1 and invoice number 0, the same 0 that fillDefaultValues would set.
        this(-1, 0);
    }

    public DTOInvoiceHeaderForInvoiceAdj(long id, long invoiceNumber) {
        super(id);
        // Must run before the assignment below; in the reverse order the defaults would overwrite
        // the given invoice number with 0.
        fillDefaultValues();
        this.invoiceNumber = invoiceNumber;
    }
}
