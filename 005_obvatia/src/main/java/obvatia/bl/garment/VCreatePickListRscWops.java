/*
 * Pick-list row for a work order with stock placement detail: product, size, quality grade,
 * quantity, per-grade reservation, a stock type, and the ids of a stockroom and a truck stockroom.
 * Values are held and returned exactly as set; nothing here checks that the two stockroom ids
 * agree or that stockType lies in any range.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

public class VCreatePickListRscWops extends PersistentObject {

    /**
     * An int rather than a boolean, so any value can be stored; this class gives no meaning to
     * particular values.
     */
    private int delFromActive;
    private Product product;
    private QualityGrade qualityGrade;
    private int quantity;
    private SizeDefinition sizeDefinition;
    private StockReservationPerGrade stockReservationPerGrade;
    /**
     * Plain int code with no range check; its values are not interpreted here.
     */
    private int stockType;
    /**
     * Stockroom and truck stockroom are kept as raw long ids, not object references like product
     * and workOrder, so getting the rooms themselves needs a separate lookup by id.
     */
    private long stockroom_id;
    private long truckstockroom_id;
    private WorkOrder workOrder;
    /**
     * Raw ArrayList passed through by reference: elements need a cast, and changes a caller makes
     * to the list are seen here.
     */
    private ArrayList workOrderLineIDs;

    /**
     * Uses -1 as the id.
     */
    public VCreatePickListRscWops() {
        this(-1);
    }

    public VCreatePickListRscWops(long id) {
        super(id);
    }

    public int getDelFromActive() {
        return delFromActive;
    }

    public void setDelFromActive(int delFromActive) {
        this.delFromActive = delFromActive;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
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

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public long getStockroom_id() {
        return stockroom_id;
    }

    public void setStockroom_id(long stockroom_id) {
        this.stockroom_id = stockroom_id;
    }

    public long getTruckstockroom_id() {
        return truckstockroom_id;
    }

    public void setTruckstockroom_id(long truckstockroom_id) {
        this.truckstockroom_id = truckstockroom_id;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public ArrayList getWorkOrderLineIDs() {
        return workOrderLineIDs;
    }

    public void setWorkOrderLineIDs(ArrayList workOrderLineIDs) {
        this.workOrderLineIDs = workOrderLineIDs;
    }
}
