package obvatia.bl.garment;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

public class SrpgApparelCenter extends PersistentObject {

    private String buyerCode;
    private Product product;
    private long qtyOrdererd;
    private int qtyPhysicalOnStock;
    private int qtyReserved;
    private SizeDefinition sizeDefinition;
    private StockDefinitionPerItem stockDefinitionPerItem;
    private StockReservationPerGrade stockReservationPerGrade;
    private StockRoom stockRoom;
    private long sumWolOrdered;
    private Supplier supplier;
    private WorkOrder workOrder;
    private List<WorkOrderLine> workOrderLines;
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

    public Product getProduct() {
        return product;
    }

    public long getQtyOrdererd() {
        return qtyOrdererd;
    }

    public int getQtyPhysicalOnStock() {
        return qtyPhysicalOnStock;
    }

    public int getQtyReserved() {
        return qtyReserved;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public StockDefinitionPerItem getStockDefinitionPerItem() {
        return stockDefinitionPerItem;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public long getSumWolOrdered() {
        return sumWolOrdered;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public List<WorkOrderLine> getWorkOrderLines() {
        return workOrderLines;
    }

    public String getWorkOrderNumbersForLog() {
        return workOrderNumbersForLog;
    }
}
