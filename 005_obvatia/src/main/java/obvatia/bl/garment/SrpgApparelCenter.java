/*
 * Gathers stock figures for one product and size in a stock room, next to the records they come
 * from: the StockDefinitionPerItem, the StockReservationPerGrade, a supplier, a buyer code, a work
 * order and its lines. It also keeps ordered, reserved and on-stock quantities. Nothing is derived
 * inside the class. Ordered totals, reservations and the work order number string are all set by
 * callers and stay as set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

import java.util.List;

public class SrpgApparelCenter extends PersistentObject {

    private String buyerCode;
    private Product product;
    /**
     * The ordered and summed quantities are long, while the on-stock and reserved figures are int.
     * Arithmetic that mixes them is done in long, and a result stored back into an int field needs
     * a cast, which drops the high bits.
     */
    private long qtyOrdererd;
    /**
     * Both start at 0, and nothing here ties them to the quantities held in
     * stockReservationPerGrade.
     */
    private int qtyPhysicalOnStock;
    private int qtyReserved;
    private SizeDefinition sizeDefinition;
    private StockDefinitionPerItem stockDefinitionPerItem;
    private StockReservationPerGrade stockReservationPerGrade;
    private StockRoom stockRoom;
    private long sumWolOrdered;
    private Supplier supplier;
    /**
     * The single work order and the list of work order lines are held separately, and setting one
     * does not change the other.
     */
    private WorkOrder workOrder;
    /**
     * Null until set. The setter keeps the caller's list itself, so later changes to that list
     * show here, and the getter returns that same list.
     */
    private List<WorkOrderLine> workOrderLines;
    /**
     * A plain string set by callers. It is not rebuilt when workOrder or workOrderLines change.
     */
    private String workOrderNumbersForLog;

    public SrpgApparelCenter() {
        this(-1);
    }

    public SrpgApparelCenter(long id) {
        super(id);
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    public void setBuyerCode(String buyerCode) {
        this.buyerCode = buyerCode;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public long getQtyOrdererd() {
        return qtyOrdererd;
    }

    public void setQtyOrdererd(long qtyOrdererd) {
        this.qtyOrdererd = qtyOrdererd;
    }

    public int getQtyPhysicalOnStock() {
        return qtyPhysicalOnStock;
    }

    public void setQtyPhysicalOnStock(int qtyPhysicalOnStock) {
        this.qtyPhysicalOnStock = qtyPhysicalOnStock;
    }

    public int getQtyReserved() {
        return qtyReserved;
    }

    public void setQtyReserved(int qtyReserved) {
        this.qtyReserved = qtyReserved;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public StockDefinitionPerItem getStockDefinitionPerItem() {
        return stockDefinitionPerItem;
    }

    public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
        this.stockDefinitionPerItem = stockDefinitionPerItem;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public long getSumWolOrdered() {
        return sumWolOrdered;
    }

    public void setSumWolOrdered(long sumWolOrdered) {
        this.sumWolOrdered = sumWolOrdered;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public List<WorkOrderLine> getWorkOrderLines() {
        return workOrderLines;
    }

    public void setWorkOrderLines(List<WorkOrderLine> workOrderLines) {
        this.workOrderLines = workOrderLines;
    }

    public String getWorkOrderNumbersForLog() {
        return workOrderNumbersForLog;
    }

    public void setWorkOrderNumbersForLog(String workOrderNumbersForLog) {
        this.workOrderNumbersForLog = workOrderNumbersForLog;
    }
}
