/*
 * Holds counts for one product and size in a stock room under a status-quo header, optionally tied
 * to a customer. The counts cover stock on hand, ordered, reserved, assigned, received, returned,
 * sold and the qtyRagFromStock pair, mostly as new/used pairs. All values are plain longs and
 * booleans set through accessors. No totals are derived and no relation among the counts is
 * checked, so whoever fills the object must keep them consistent.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQStockQuantity extends PersistentObject {

    /**
     * Most counts come in New/Used pairs: assigned, ragFromStock, received, returnToSupplier,
     * returnedFromCirc and sale, plus qtyNew/qtyUsed and their reserved pair.
     */
    private long qtyAssignedNew;
    private long qtyAssignedUsed;
    private long qtyNew;
    private long qtyNewReserved;
    /**
     * qtyOnStock is its own field, not computed from qtyNew and qtyUsed; with qtyNew 3 and qtyUsed
     * 2, qtyOnStock stays at whatever was set, 0 by default.
     */
    private long qtyOnStock;
    private long qtyOrdered;
    private long qtyRagFromStockNew;
    private long qtyRagFromStockUsed;
    private long qtyReceivedNew;
    private long qtyReceivedUsed;
    private long qtyReturnToSupplierNew;
    private long qtyReturnToSupplierUsed;
    private long qtyReturnedFromCircNew;
    private long qtyReturnedFromCircUsed;
    private long qtySaleNew;
    private long qtySaleUsed;
    /**
     * One of three counts with no New/Used split, along with qtyOnStock and qtyOrdered.
     */
    private long qtyUniqueWithModif;
    private long qtyUsed;
    private long qtyUsedReserved;
    /**
     * Header reference held alongside the counts and not read by any method here.
     */
    private StatusQuoHeader statusQuoHeader;
    /**
     * The stock room the counts refer to; this class declares no isEqual, so any matching of rows
     * on room, product, size or customer happens outside it.
     */
    private StockRoom stockRoom;
    /**
     * Both boolean flags default to false and are read through is-prefix getters.
     */
    private boolean stockUnique;
    private Customer customer;
    /**
     * Independent of the customer field: neither setter checks the other, so the flag can be true
     * while customer is null.
     */
    private boolean customerOwned;
    private Product product;
    private SizeDefinition sizeDefinition;

    /**
     * Passes -1 as the id to PersistentObject.
     */
    public SQStockQuantity() {
        this(-1);
    }

    public SQStockQuantity(long id) {
        super(id);
    }

    public long getQtyAssignedNew() {
        return qtyAssignedNew;
    }

    public void setQtyAssignedNew(long qtyAssignedNew) {
        this.qtyAssignedNew = qtyAssignedNew;
    }

    public long getQtyAssignedUsed() {
        return qtyAssignedUsed;
    }

    public void setQtyAssignedUsed(long qtyAssignedUsed) {
        this.qtyAssignedUsed = qtyAssignedUsed;
    }

    public long getQtyNew() {
        return qtyNew;
    }

    public void setQtyNew(long qtyNew) {
        this.qtyNew = qtyNew;
    }

    public long getQtyNewReserved() {
        return qtyNewReserved;
    }

    public void setQtyNewReserved(long qtyNewReserved) {
        this.qtyNewReserved = qtyNewReserved;
    }

    public long getQtyOnStock() {
        return qtyOnStock;
    }

    public void setQtyOnStock(long qtyOnStock) {
        this.qtyOnStock = qtyOnStock;
    }

    public long getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(long qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public long getQtyRagFromStockNew() {
        return qtyRagFromStockNew;
    }

    public void setQtyRagFromStockNew(long qtyRagFromStockNew) {
        this.qtyRagFromStockNew = qtyRagFromStockNew;
    }

    public long getQtyRagFromStockUsed() {
        return qtyRagFromStockUsed;
    }

    public void setQtyRagFromStockUsed(long qtyRagFromStockUsed) {
        this.qtyRagFromStockUsed = qtyRagFromStockUsed;
    }

    public long getQtyReceivedNew() {
        return qtyReceivedNew;
    }

    public void setQtyReceivedNew(long qtyReceivedNew) {
        this.qtyReceivedNew = qtyReceivedNew;
    }

    public long getQtyReceivedUsed() {
        return qtyReceivedUsed;
    }

    public void setQtyReceivedUsed(long qtyReceivedUsed) {
        this.qtyReceivedUsed = qtyReceivedUsed;
    }

    public long getQtyReturnToSupplierNew() {
        return qtyReturnToSupplierNew;
    }

    public void setQtyReturnToSupplierNew(long qtyReturnToSupplierNew) {
        this.qtyReturnToSupplierNew = qtyReturnToSupplierNew;
    }

    public long getQtyReturnToSupplierUsed() {
        return qtyReturnToSupplierUsed;
    }

    public void setQtyReturnToSupplierUsed(long qtyReturnToSupplierUsed) {
        this.qtyReturnToSupplierUsed = qtyReturnToSupplierUsed;
    }

    public long getQtyReturnedFromCircNew() {
        return qtyReturnedFromCircNew;
    }

    public void setQtyReturnedFromCircNew(long qtyReturnedFromCircNew) {
        this.qtyReturnedFromCircNew = qtyReturnedFromCircNew;
    }

    public long getQtyReturnedFromCircUsed() {
        return qtyReturnedFromCircUsed;
    }

    public void setQtyReturnedFromCircUsed(long qtyReturnedFromCircUsed) {
        this.qtyReturnedFromCircUsed = qtyReturnedFromCircUsed;
    }

    public long getQtySaleNew() {
        return qtySaleNew;
    }

    public void setQtySaleNew(long qtySaleNew) {
        this.qtySaleNew = qtySaleNew;
    }

    public long getQtySaleUsed() {
        return qtySaleUsed;
    }

    public void setQtySaleUsed(long qtySaleUsed) {
        this.qtySaleUsed = qtySaleUsed;
    }

    public long getQtyUniqueWithModif() {
        return qtyUniqueWithModif;
    }

    /**
     * Stores the value as given; nothing ties it to stockUnique.
     */
    public void setQtyUniqueWithModif(long qtyUniqueWithModif) {
        this.qtyUniqueWithModif = qtyUniqueWithModif;
    }

    public long getQtyUsed() {
        return qtyUsed;
    }

    /**
     * Setting qtyUsed does not adjust qtyUsedReserved or qtyOnStock.
     */
    public void setQtyUsed(long qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

    public long getQtyUsedReserved() {
        return qtyUsedReserved;
    }

    public void setQtyUsedReserved(long qtyUsedReserved) {
        this.qtyUsedReserved = qtyUsedReserved;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public boolean isStockUnique() {
        return stockUnique;
    }

    public void setStockUnique(boolean stockUnique) {
        this.stockUnique = stockUnique;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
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

    /**
     * Like each other setter in this class, it replaces the field without validation or
     * notification.
     */
    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
