/*
 * Holds one purchase request as a persistent record: the product, size, requested grade, stock
 * room, supplier and customer it concerns, the stock levels and order quantities behind it, and
 * its price, dates and flags. The class only stores and returns values; it computes nothing and
 * checks nothing, so every rule about these numbers lives in the code that fills and reads it.
 * Each setter replaces one field and each getter returns it unchanged, so the object can be filled
 * in any order.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;

import java.sql.Date;

/**
 * Extends PersistentObject, which receives the id in the constructor. Related objects are held as
 * references rather than as ids, so a getter returns whatever instance was last set, or null if
 * none was.
 */
public class PurchaseRequest extends PersistentObject {

    /**
     * Boolean flags start false in every constructor, since no constructor assigns a field; only
     * their setters change them.
     */
    private boolean bestPrice;
    private boolean bestTerms;
    /**
     * Quantities are long and no field is checked for sign or range, so a negative value set by a
     * caller is stored as given.
     */
    private long calculatedOrder;
    private Customer customer;
    private Date expectedDeliveryDate;
    private boolean externalOrderMakeUp;
    private int poApprovalType;
    private int priority;
    private Product product;
    /**
     * purchasePrice is a double, so a value such as 0.1 is held in binary floating point, not
     * exactly; this class applies no rounding and no currency.
     */
    private double purchasePrice;
    /**
     * The four min/max stock fields come in new and used pairs; nothing here ties them together,
     * so a minimum above its maximum is accepted.
     */
    private long qtyMaxStockNew;
    private long qtyMaxStockUsed;
    private long qtyMinStockNew;
    private long qtyMinStockUsed;
    private long qtyPendingOrder;
    private long quantityOrder;
    private long quantityStockNew;
    private long quantityStockUsed;
    /**
     * requestType and poApprovalType, like priority, are plain int codes whose values this class
     * does not interpret; they default to 0.
     */
    private int requestType;
    /**
     * The dates are java.sql.Date values and stay null until set.
     */
    private Date requestedDate;
    private long requestedDirectIssue;
    private QualityGrade requestedGrade;
    private long requestedStock;
    private SizeDefinition sizeDefinition;
    private StockRoom stockRoom;
    private Supplier supplier;
    /**
     * supplier and supplierProduct are set independently; nothing checks that the supplier product
     * belongs to the supplier or to the product.
     */
    private SupplierProduct supplierProduct;
    private boolean workOrderConnected;

    /**
     * Delegates with id -1, the value every no-argument constructor in this package passes on to
     * its superclass.
     */
    public PurchaseRequest() {
        this(-1);
    }

    public PurchaseRequest(long id) {
        super(id);
    }

    public boolean isBestPrice() {
        return bestPrice;
    }

    public void setBestPrice(boolean bestPrice) {
        this.bestPrice = bestPrice;
    }

    public boolean isBestTerms() {
        return bestTerms;
    }

    public void setBestTerms(boolean bestTerms) {
        this.bestTerms = bestTerms;
    }

    public long getCalculatedOrder() {
        return calculatedOrder;
    }

    public void setCalculatedOrder(long calculatedOrder) {
        this.calculatedOrder = calculatedOrder;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getExpectedDeliveryDate() {
        return expectedDeliveryDate;
    }

    public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
        this.expectedDeliveryDate = expectedDeliveryDate;
    }

    public boolean isExternalOrderMakeUp() {
        return externalOrderMakeUp;
    }

    public void setExternalOrderMakeUp(boolean externalOrderMakeUp) {
        this.externalOrderMakeUp = externalOrderMakeUp;
    }

    public int getPoApprovalType() {
        return poApprovalType;
    }

    public void setPoApprovalType(int poApprovalType) {
        this.poApprovalType = poApprovalType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public long getQtyMaxStockNew() {
        return qtyMaxStockNew;
    }

    public void setQtyMaxStockNew(long qtyMaxStockNew) {
        this.qtyMaxStockNew = qtyMaxStockNew;
    }

    public long getQtyMaxStockUsed() {
        return qtyMaxStockUsed;
    }

    public void setQtyMaxStockUsed(long qtyMaxStockUsed) {
        this.qtyMaxStockUsed = qtyMaxStockUsed;
    }

    public long getQtyMinStockNew() {
        return qtyMinStockNew;
    }

    public void setQtyMinStockNew(long qtyMinStockNew) {
        this.qtyMinStockNew = qtyMinStockNew;
    }

    public long getQtyMinStockUsed() {
        return qtyMinStockUsed;
    }

    public void setQtyMinStockUsed(long qtyMinStockUsed) {
        this.qtyMinStockUsed = qtyMinStockUsed;
    }

    public long getQtyPendingOrder() {
        return qtyPendingOrder;
    }

    public void setQtyPendingOrder(long qtyPendingOrder) {
        this.qtyPendingOrder = qtyPendingOrder;
    }

    public long getQuantityOrder() {
        return quantityOrder;
    }

    public void setQuantityOrder(long quantityOrder) {
        this.quantityOrder = quantityOrder;
    }

    public long getQuantityStockNew() {
        return quantityStockNew;
    }

    public void setQuantityStockNew(long quantityStockNew) {
        this.quantityStockNew = quantityStockNew;
    }

    public long getQuantityStockUsed() {
        return quantityStockUsed;
    }

    public void setQuantityStockUsed(long quantityStockUsed) {
        this.quantityStockUsed = quantityStockUsed;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public long getRequestedDirectIssue() {
        return requestedDirectIssue;
    }

    public void setRequestedDirectIssue(long requestedDirectIssue) {
        this.requestedDirectIssue = requestedDirectIssue;
    }

    public QualityGrade getRequestedGrade() {
        return requestedGrade;
    }

    public void setRequestedGrade(QualityGrade requestedGrade) {
        this.requestedGrade = requestedGrade;
    }

    public long getRequestedStock() {
        return requestedStock;
    }

    public void setRequestedStock(long requestedStock) {
        this.requestedStock = requestedStock;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public SupplierProduct getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(SupplierProduct supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    public boolean isWorkOrderConnected() {
        return workOrderConnected;
    }

    public void setWorkOrderConnected(boolean workOrderConnected) {
        this.workOrderConnected = workOrderConnected;
    }
}
