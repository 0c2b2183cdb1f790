/*
 * Stores an average on-site quantity for one product, size and finishing method at a customer's
 * department and distribution point, tied to a status-quo header. It holds values in plain fields
 * with getters and setters, and has no derived values or checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQOnSiteInventory extends PersistentObject {

    /**
     * A double rather than the long counts in the sibling classes, so fractional averages such as
     * 2.5 are kept exactly as set; it is 0.0 until set.
     */
    private double averageQty;
    private Customer customer;
    private Department department;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;
    /**
     * Header reference like the other rows have; this class declares no method that compares rows,
     * so any grouping by these keys is done by callers.
     */
    private StatusQuoHeader statusQuoHeader;

    /**
     * Passes -1 as the id to PersistentObject.
     */
    public SQOnSiteInventory() {
        this(-1);
    }

    public SQOnSiteInventory(long id) {
        super(id);
    }

    public double getAverageQty() {
        return averageQty;
    }

    public void setAverageQty(double averageQty) {
        this.averageQty = averageQty;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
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
}
