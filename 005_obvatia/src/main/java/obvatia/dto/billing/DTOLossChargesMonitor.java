/*
 * Holds one loss-charge record: customer, wearer, product and size codes, the loss date, price,
 * quantity, total value and a loss type, plus an invoice line id and the next billing date. Both
 * constructors hand the id to PersistentObject and then call fillDefaultValues. That leaves both
 * dates null, the two codes and the wearer name empty, and every number 0.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOLossChargesMonitor extends PersistentObject {
    private long customerNumber;
    private long invoiceLineID;
    /**
     * lossDate and nextBillingDate are the only fields that start null, so both need a null check
     * before use.
     */
    private Date lossDate;
    /**
     * lossPrice, quantity and totalValue are stored separately, and nothing multiplies price by
     * quantity. With quantity set to 3 and lossPrice to 10.0, totalValue still reads 0 after
     * construction until setTotalValue is called.
     */
    private double lossPrice;
    private Date nextBillingDate;
    private String productCode;
    /**
     * An int, unlike the long number and id fields; the setter stores any value, negative
     * included.
     */
    private int quantity;
    private String sizeCode;
    private double totalValue;
    /**
     * An int code whose values are not defined here; it is 0 after defaults.
     */
    private int typeOfLoss;
    private String wearerName;
    private long wearerNumber;
    /**
     * customerID and customerNumber are separate values, and no link is kept between them.
     */
    private long customerID;

    public DTOLossChargesMonitor() {
        this(-1);
    }

    public DTOLossChargesMonitor(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public Date getLossDate() {
        return lossDate;
    }

    public void setLossDate(Date lossDate) {
        this.lossDate = lossDate;
    }

    public double getLossPrice() {
        return lossPrice;
    }

    public void setLossPrice(double lossPrice) {
        this.lossPrice = lossPrice;
    }

    public Date getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(Date nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public int getTypeOfLoss() {
        return typeOfLoss;
    }

    public void setTypeOfLoss(int typeOfLoss) {
        this.typeOfLoss = typeOfLoss;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    /**
     * Public, so a later call resets all thirteen fields, including invoiceLineID, to these
     * defaults.
     */
    public void fillDefaultValues() {
        customerNumber = 0;
        invoiceLineID = 0;
        lossDate = null;
        lossPrice = 0;
        nextBillingDate = null;
        productCode = "";
        quantity = 0;
        sizeCode = "";
        totalValue = 0;
        typeOfLoss = 0;
        wearerName = "";
        wearerNumber = 0;
        customerID = 0;
    }
}
