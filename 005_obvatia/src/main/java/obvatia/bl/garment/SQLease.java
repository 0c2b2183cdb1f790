/*
 * Holds one priced lease line under a status-quo header: the customer, distribution point, wearer
 * employment, product and size it applies to, a price and quantity, and a list of detail records.
 * Every field is set and read through plain accessors with no checks. isEqual gives callers a
 * grouping test that leaves out quantity, the header and the detail list.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;
import java.util.Objects;

public class SQLease extends PersistentObject {

    /**
     * Raw ArrayList, so the element type is not checked at compile time; the getter hands out this
     * same list, and it stays null until setAllSQLeaseDetails is called.
     */
    private ArrayList allSQLeaseDetails;
    private Customer customer;
    private DistributionPoint distributionPoint;
    private double price;
    private Product product;
    private int quantity;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;
    private WearerEmployment wearerEmployment;

    /**
     * A new lease passes -1 as its id to PersistentObject.
     */
    public SQLease() {
        this(-1);
    }

    public SQLease(long id) {
        super(id);
    }

    public ArrayList getAllSQLeaseDetails() {
        return allSQLeaseDetails;
    }

    public void setAllSQLeaseDetails(ArrayList allSQLeaseDetails) {
        this.allSQLeaseDetails = allSQLeaseDetails;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    /**
     * True when the other lease is for the same customer, distribution point, wearer employment,
     * product, size and price, so both belong to one group.
     */
    public boolean isEqual(SQLease other) {
        // Objects.equals counts two nulls as equal and otherwise defers to each type's equals.
        // Double.compare makes 0.0 and -0.0 differ and makes NaN match NaN, so prices 0.0 and -0.0
        // give false.
        return other != null && Objects.equals(customer, other.customer) && Objects.equals(distributionPoint, other.distributionPoint)
                && Objects.equals(wearerEmployment, other.wearerEmployment) && Objects.equals(product, other.product)
                && Objects.equals(sizeDefinition, other.sizeDefinition) && Double.compare(price, other.price) == 0;
    }
}
