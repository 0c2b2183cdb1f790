/*
 * Persistent weighing record for a residential delivery-note line. It holds gross and tare weight
 * as doubles, a decimal-place count, a weighing category, timestamps, the customer with its
 * delivery and distribution points, and three business units for internal, process and invoice
 * use. Each value is a plain field with a getter and setter and no checks.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

public class ResidentialDeliveryNoteLineWeight extends PersistentObject {

    private Customer customer;
    private DeliveryPoint deliveryPoint;
    private DistributionPoint distributionPoint;
    /**
     * Gross and tare are kept separately, and no net weight is derived here; each is a plain
     * double set independently.
     */
    private double grossWeight;
    /**
     * internalBU, processBU and invoiceBU are independent references that can point to the same
     * unit or to different ones.
     */
    private BusinessUnit internalBU;
    private BusinessUnit processBU;
    private double tareWeight;
    private WeighingCategory weighingCategory;
    /**
     * weighingTimestamp and weighingtimestamp are two distinct fields with their own accessors;
     * writing one leaves the other unchanged.
     */
    private Timestamp weighingTimestamp;
    private Timestamp weighingtimestamp;
    /**
     * Stored next to the weights; this class never rounds the doubles by it.
     */
    private int weightDecimals;
    private BusinessUnit invoiceBU;

    public ResidentialDeliveryNoteLineWeight() {
        this(-1);
    }

    public ResidentialDeliveryNoteLineWeight(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public BusinessUnit getInternalBU() {
        return internalBU;
    }

    public void setInternalBU(BusinessUnit internalBU) {
        this.internalBU = internalBU;
    }

    public BusinessUnit getProcessBU() {
        return processBU;
    }

    public void setProcessBU(BusinessUnit processBU) {
        this.processBU = processBU;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public Timestamp getWeighingTimestamp() {
        return weighingTimestamp;
    }

    public void setWeighingTimestamp(Timestamp weighingTimestamp) {
        this.weighingTimestamp = weighingTimestamp;
    }

    public Timestamp getWeighingtimestamp() {
        return weighingtimestamp;
    }

    public void setWeighingtimestamp(Timestamp weighingtimestamp) {
        this.weighingtimestamp = weighingtimestamp;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }
}
