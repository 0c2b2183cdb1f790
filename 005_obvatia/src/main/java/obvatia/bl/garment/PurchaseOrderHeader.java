/*
 * Persistent purchase order header. It records the supplier or customer, the plant company and
 * business units, the stock rooms, the status, currency and amount, and the dates and user ids for
 * approval, confirmation, cancellation, export and receiving. Its lines sit in
 * allPurchaseOrderLines, while each PurchaseOrderLine points back through purchaseOrderHeader.
 * Neither setter updates the other side, so code that builds an order must set both. Every member
 * is a plain field with a getter and setter, and no method derives, validates or orders values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.Supplier;

import java.sql.Date;
import java.util.ArrayList;

public class PurchaseOrderHeader extends PersistentObject {

    /**
     * Null until setAllPurchaseOrderLines is called. The getter hands out this same list, so
     * adding or removing lines through it changes the header directly.
     */
    private ArrayList<PurchaseOrderLine> allPurchaseOrderLines;
    private Date approvalDate;
    /**
     * Each *_id user field is a primitive long, so an unset one reads as 0, while the matching
     * date fields stay null until set.
     */
    private long approvalUser_id;
    private BusinessUnit businessUnit;
    private Date cancelDate;
    private long cancelUser_id;
    private Date confirmDate;
    private long confirmedUser_id;
    private BusinessUnit creationBusinessUnit;
    private Currency currency;
    private Customer customer;
    /**
     * A boxed Long, unlike the other ids, so it can be null. Assigning getDeliveryPointLinkId() to
     * a long while it is null throws NullPointerException.
     */
    private Long deliveryPointLinkId;
    private int exportBatchnumber;
    private Date exportDate;
    private long exportUser_id;
    private Date finExpDate;
    /**
     * Stored as given. Nothing here sums the lines' purchasePrice or quantities into it, so it can
     * differ from the lines until a caller updates it.
     */
    private double orderAmount;
    private Date orderDate;
    /**
     * ordertype and purchaseorderType are two distinct int fields with their own accessors, and
     * writing one never changes the other.
     */
    private int ordertype;
    private int origin;
    private PlantCompany plantCompany;
    /**
     * Plain flag, false on a new header; nothing here sets it when lines change.
     */
    private boolean processedToWorkOrder;
    private long purchaseOrderNumber;
    private int purchaseorderType;
    private String remark;
    /**
     * shipTo is an int code kept apart from the shipToStockroom reference, and the two are not
     * kept in step here.
     */
    private int shipTo;
    private StockRoom shipToStockroom;
    private Status status;
    /**
     * The three StockRoom references (stockRoom, shipToStockroom, supplyingStockroom) are
     * independent and may point to the same object.
     */
    private StockRoom stockRoom;
    private Supplier supplier;
    private StockRoom supplyingStockroom;
    /**
     * The first and last receiving dates are set separately, and no check keeps the first on or
     * before the last.
     */
    private Date firstReceivingDate;
    private Date lastReceivingDate;
    private Date requestedDate;
    private long orderUser_id;
    private ShipmentType shipmentType;

    /**
     * Builds a header with id -1, with every reference, date and list null, every number 0 and
     * every flag false.
     */
    public PurchaseOrderHeader() {
        this(-1);
    }

    public PurchaseOrderHeader(long id) {
        super(id);
    }

    public ArrayList<PurchaseOrderLine> getAllPurchaseOrderLines() {
        return allPurchaseOrderLines;
    }

    /**
     * Stores the caller's list without copying it, so later changes by the caller show up in this
     * header.
     */
    public void setAllPurchaseOrderLines(ArrayList<PurchaseOrderLine> allPurchaseOrderLines) {
        this.allPurchaseOrderLines = allPurchaseOrderLines;
    }

    public Date getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(Date approvalDate) {
        this.approvalDate = approvalDate;
    }

    public long getApprovalUser_id() {
        return approvalUser_id;
    }

    public void setApprovalUser_id(long approvalUser_id) {
        this.approvalUser_id = approvalUser_id;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    /**
     * The cancellation date and user live on the header, while cancelled quantities are kept per
     * line in PurchaseOrderLine.quantityCancelled.
     */
    public Date getCancelDate() {
        return cancelDate;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public long getCancelUser_id() {
        return cancelUser_id;
    }

    public void setCancelUser_id(long cancelUser_id) {
        this.cancelUser_id = cancelUser_id;
    }

    /**
     * confirmDate and confirmedUser_id are the header's own confirmation values.
     * POHeaderConfirmation records carry their own timestamp and user id, and nothing here copies
     * values between them.
     */
    public Date getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(Date confirmDate) {
        this.confirmDate = confirmDate;
    }

    public long getConfirmedUser_id() {
        return confirmedUser_id;
    }

    public void setConfirmedUser_id(long confirmedUser_id) {
        this.confirmedUser_id = confirmedUser_id;
    }

    public BusinessUnit getCreationBusinessUnit() {
        return creationBusinessUnit;
    }

    public void setCreationBusinessUnit(BusinessUnit creationBusinessUnit) {
        this.creationBusinessUnit = creationBusinessUnit;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Long getDeliveryPointLinkId() {
        return deliveryPointLinkId;
    }

    public void setDeliveryPointLinkId(Long deliveryPointLinkId) {
        this.deliveryPointLinkId = deliveryPointLinkId;
    }

    public int getExportBatchnumber() {
        return exportBatchnumber;
    }

    public void setExportBatchnumber(int exportBatchnumber) {
        this.exportBatchnumber = exportBatchnumber;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public long getExportUser_id() {
        return exportUser_id;
    }

    public void setExportUser_id(long exportUser_id) {
        this.exportUser_id = exportUser_id;
    }

    /**
     * A java.sql.Date here, while PurchaseOrderLine keeps its finExpDate as a Timestamp that
     * includes time of day.
     */
    public Date getFinExpDate() {
        return finExpDate;
    }

    public void setFinExpDate(Date finExpDate) {
        this.finExpDate = finExpDate;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public int getOrdertype() {
        return ordertype;
    }

    public void setOrdertype(int ordertype) {
        this.ordertype = ordertype;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public PlantCompany getPlantCompany() {
        return plantCompany;
    }

    public void setPlantCompany(PlantCompany plantCompany) {
        this.plantCompany = plantCompany;
    }

    public boolean isProcessedToWorkOrder() {
        return processedToWorkOrder;
    }

    public void setProcessedToWorkOrder(boolean processedToWorkOrder) {
        this.processedToWorkOrder = processedToWorkOrder;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public int getPurchaseorderType() {
        return purchaseorderType;
    }

    public void setPurchaseorderType(int purchaseorderType) {
        this.purchaseorderType = purchaseorderType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getShipTo() {
        return shipTo;
    }

    public void setShipTo(int shipTo) {
        this.shipTo = shipTo;
    }

    public StockRoom getShipToStockroom() {
        return shipToStockroom;
    }

    public void setShipToStockroom(StockRoom shipToStockroom) {
        this.shipToStockroom = shipToStockroom;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    /**
     * Supplier, customer and the stock rooms are independent, and no method here requires exactly
     * one of them to be set.
     */
    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public StockRoom getSupplyingStockroom() {
        return supplyingStockroom;
    }

    public void setSupplyingStockroom(StockRoom supplyingStockroom) {
        this.supplyingStockroom = supplyingStockroom;
    }

    public Date getFirstReceivingDate() {
        return firstReceivingDate;
    }

    public void setFirstReceivingDate(Date firstReceivingDate) {
        this.firstReceivingDate = firstReceivingDate;
    }

    public Date getLastReceivingDate() {
        return lastReceivingDate;
    }

    public void setLastReceivingDate(Date lastReceivingDate) {
        this.lastReceivingDate = lastReceivingDate;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public long getOrderUser_id() {
        return orderUser_id;
    }

    public void setOrderUser_id(long orderUser_id) {
        this.orderUser_id = orderUser_id;
    }

    /**
     * ShipmentType is held only here at header level; PurchaseOrderLine has no field for it.
     */
    public ShipmentType getShipmentType() {
        return shipmentType;
    }

    public void setShipmentType(ShipmentType shipmentType) {
        this.shipmentType = shipmentType;
    }
}
