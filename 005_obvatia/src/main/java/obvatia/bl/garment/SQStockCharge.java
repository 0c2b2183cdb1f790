/*
 * Records stock quantities under a status-quo header for one customer, product and size. The
 * quantities are split into customer-owned, customer-related, general and leased stock, each as
 * new and used, plus an overall quantity. Values are stored through plain accessors. isEqual
 * matches two rows on customer, product and size alone, so rows with different counts or headers
 * can still match.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.Objects;

public class SQStockCharge extends PersistentObject {

    private Customer customer;
    private Product product;
    /**
     * Eight split counts in four New/Used pairs; each is an independent long that defaults to 0.
     */
    private long qtyCustomerOwnedNew;
    private long qtyCustomerOwnedUsed;
    private long qtyCustomerRelatedNew;
    private long qtyCustomerRelatedUsed;
    private long qtyGeneralStockNew;
    private long qtyGeneralStockUsed;
    private long qtyLeasedStockNew;
    private long qtyLeasedStockUsed;
    /**
     * Held separately from the split counts and never summed from them; with each split at 1,
     * quantity stays whatever was last set, not 8.
     */
    private long quantity;
    private SizeDefinition sizeDefinition;
    /**
     * Header reference not used by isEqual, so rows from different headers can compare equal.
     */
    private StatusQuoHeader statusQuoHeader;

    /**
     * Passes -1 as the id to PersistentObject.
     */
    public SQStockCharge() {
        this(-1);
    }

    public SQStockCharge(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public long getQtyCustomerOwnedNew() {
        return qtyCustomerOwnedNew;
    }

    public void setQtyCustomerOwnedNew(long qtyCustomerOwnedNew) {
        this.qtyCustomerOwnedNew = qtyCustomerOwnedNew;
    }

    public long getQtyCustomerOwnedUsed() {
        return qtyCustomerOwnedUsed;
    }

    public void setQtyCustomerOwnedUsed(long qtyCustomerOwnedUsed) {
        this.qtyCustomerOwnedUsed = qtyCustomerOwnedUsed;
    }

    public long getQtyCustomerRelatedNew() {
        return qtyCustomerRelatedNew;
    }

    public void setQtyCustomerRelatedNew(long qtyCustomerRelatedNew) {
        this.qtyCustomerRelatedNew = qtyCustomerRelatedNew;
    }

    public long getQtyCustomerRelatedUsed() {
        return qtyCustomerRelatedUsed;
    }

    public void setQtyCustomerRelatedUsed(long qtyCustomerRelatedUsed) {
        this.qtyCustomerRelatedUsed = qtyCustomerRelatedUsed;
    }

    public long getQtyGeneralStockNew() {
        return qtyGeneralStockNew;
    }

    public void setQtyGeneralStockNew(long qtyGeneralStockNew) {
        this.qtyGeneralStockNew = qtyGeneralStockNew;
    }

    public long getQtyGeneralStockUsed() {
        return qtyGeneralStockUsed;
    }

    public void setQtyGeneralStockUsed(long qtyGeneralStockUsed) {
        this.qtyGeneralStockUsed = qtyGeneralStockUsed;
    }

    public long getQtyLeasedStockNew() {
        return qtyLeasedStockNew;
    }

    public void setQtyLeasedStockNew(long qtyLeasedStockNew) {
        this.qtyLeasedStockNew = qtyLeasedStockNew;
    }

    public long getQtyLeasedStockUsed() {
        return qtyLeasedStockUsed;
    }

    public void setQtyLeasedStockUsed(long qtyLeasedStockUsed) {
        this.qtyLeasedStockUsed = qtyLeasedStockUsed;
    }

    public long getQuantity() {
        return quantity;
    }

    /**
     * Takes a long, while SQLease.setQuantity takes an int.
     */
    public void setQuantity(long quantity) {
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

    /**
     * True when the other charge is for the same customer, product and size.
     */
    public boolean isEqual(SQStockCharge other) {
        // Objects.equals makes a null customer, product or size match only another null, and
        // otherwise defers to each type's equals. For example, the same customer, product and size
        // with a different quantity and header still gives true.
        return other != null && Objects.equals(customer, other.customer) && Objects.equals(product, other.product)
                && Objects.equals(sizeDefinition, other.sizeDefinition);
    }
}
