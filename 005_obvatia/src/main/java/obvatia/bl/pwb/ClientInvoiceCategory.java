/*
 * Describes one invoice category of a customer: code and description, payment terms, invoicing
 * options, minimum amount and weight thresholds, a credit squeeze percentage, an invoice weight,
 * and default and active flags. The customer is held by numeric id, not by an object reference.
 * Each method only gets or sets its field. The thresholds are not applied here, and nothing limits
 * a customer to one default category.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.PaymentTerms;

public class ClientInvoiceCategory extends PersistentObject {

    /**
     * invoiceTo and invoiceLabels are bare ints, and the setters accept any value without a range
     * check.
     */
    private int invoiceTo;
    private double minimumInvoiceWeight;
    private int invoiceLabels;
    private double minInvoiceAmount;
    private PaymentTerms paymentTerms;
    private String code;
    private String description;
    private long customerID;
    /**
     * Both flags start false, so a newly built category is neither active nor default until it is
     * set.
     */
    private boolean defaultCategory;
    private boolean active;
    private double creditSqueezePerc;
    private double invoiceWeight;

    /**
     * Delegates with id -1. The numeric fields start at 0 or 0.0, and code, description and
     * paymentTerms start at null.
     */
    public ClientInvoiceCategory() {
        this(-1);
    }

    public ClientInvoiceCategory(long id) {
        super(id);
    }

    public int getInvoiceTo() {
        return invoiceTo;
    }

    public void setInvoiceTo(int invoiceTo) {
        this.invoiceTo = invoiceTo;
    }

    public double getMinimumInvoiceWeight() {
        return minimumInvoiceWeight;
    }

    public void setMinimumInvoiceWeight(double minimumInvoiceWeight) {
        this.minimumInvoiceWeight = minimumInvoiceWeight;
    }

    public int getInvoiceLabels() {
        return invoiceLabels;
    }

    public void setInvoiceLabels(int invoiceLabels) {
        this.invoiceLabels = invoiceLabels;
    }

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

    public PaymentTerms getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(PaymentTerms paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public void setDefaultCategory(boolean defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getCreditSqueezePerc() {
        return creditSqueezePerc;
    }

    public void setCreditSqueezePerc(double creditSqueezePerc) {
        this.creditSqueezePerc = creditSqueezePerc;
    }

    public double getInvoiceWeight() {
        return invoiceWeight;
    }

    public void setInvoiceWeight(double invoiceWeight) {
        this.invoiceWeight = invoiceWeight;
    }
}
