package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQStockCharge extends PersistentObject {

    private Customer customer;
    private Product product;
    private long qtyCustomerOwnedNew;
    private long qtyCustomerOwnedUsed;
    private long qtyCustomerRelatedNew;
    private long qtyCustomerRelatedUsed;
    private long qtyGeneralStockNew;
    private long qtyGeneralStockUsed;
    private long qtyLeasedStockNew;
    private long qtyLeasedStockUsed;
    private int quantity;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;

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

    public void setQtyCustomerOwnedNew(long qtyCustomerOwnedNew) {
        this.qtyCustomerOwnedNew = qtyCustomerOwnedNew;
    }

    public void setQtyCustomerOwnedUsed(long qtyCustomerOwnedUsed) {
        this.qtyCustomerOwnedUsed = qtyCustomerOwnedUsed;
    }

    public void setQtyCustomerRelatedNew(long qtyCustomerRelatedNew) {
        this.qtyCustomerRelatedNew = qtyCustomerRelatedNew;
    }

    public void setQtyCustomerRelatedUsed(long qtyCustomerRelatedUsed) {
        this.qtyCustomerRelatedUsed = qtyCustomerRelatedUsed;
    }

    public void setQtyGeneralStockNew(long qtyGeneralStockNew) {
        this.qtyGeneralStockNew = qtyGeneralStockNew;
    }

    public void setQtyGeneralStockUsed(long qtyGeneralStockUsed) {
        this.qtyGeneralStockUsed = qtyGeneralStockUsed;
    }

    public void setQtyLeasedStockNew(long qtyLeasedStockNew) {
        this.qtyLeasedStockNew = qtyLeasedStockNew;
    }

    public void setQtyLeasedStockUsed(long qtyLeasedStockUsed) {
        this.qtyLeasedStockUsed = qtyLeasedStockUsed;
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

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }
}
