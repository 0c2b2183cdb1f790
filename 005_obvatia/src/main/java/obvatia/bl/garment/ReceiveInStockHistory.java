/*
 * Records one reception of items into stock as a persistent history line: which product, size,
 * grade and quantity arrived, in which stock room and business unit, under which reason code,
 * purchase order number and receipt line, and when. Three convenience constructors build a line in
 * one call; the shorter two chain into the twelve-argument one, which sets the receive date to the
 * current time, and then add a workstation code or replace that date. Everything else is plain
 * accessors, and fields no constructor sets stay null, 0 or false until their setters run.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;

import java.sql.Date;

/**
 * Extends PersistentObject; every constructor except the one taking an id passes -1 to the
 * superclass, since the convenience constructors all go through this(-1).
 */
public class ReceiveInStockHistory extends PersistentObject {

    private Customer customer;
    private boolean customerOwned;
    private String locationCode;
    private String lotNumber;
    private String primaryId;
    private BusinessUnit processBusinessUnit;
    private Product product;
    /**
     * Holds both a purchaseOrderLine reference and a separate purchaseOrderNumber; the
     * constructors fill only the number, so the line stays null unless set.
     */
    private PurchaseOrderLine purchaseOrderLine;
    private long purchaseOrderNumber;
    private QualityGrade qualityGrade;
    /**
     * quantity, receiptNumber and receiptLineNumber are int, not long, and take any value a caller
     * passes, including 0 or negatives.
     */
    private int quantity;
    private int receiptNumber;
    /**
     * A java.sql.Date holding a millisecond instant; it is null for an object made with the plain
     * constructors until setReceiveDate runs.
     */
    private Date receiveDate;
    private String rowCode;
    private SizeDefinition sizeDefinition;
    private StockReservationPerGrade stockReservationPerGrade;
    private StockRoom stockRoom;
    private StockRoomLocation stockRoomLocation;
    private String supplierDelNoteNumber;
    private String areaCode;
    private TransactionType transactionType;
    private String workstationCode;
    private ReasonCode reasonCode;
    private int receiptLineNumber;
    /**
     * exported is false on every new instance, since no constructor sets it; only setExported
     * changes it.
     */
    private boolean exported;

    /**
     * Leaves every field at its Java default; use the longer constructors to get a receive date
     * filled in.
     */
    public ReceiveInStockHistory() {
        this(-1);
    }

    public ReceiveInStockHistory(long id) {
        super(id);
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

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public PurchaseOrderLine getPurchaseOrderLine() {
        return purchaseOrderLine;
    }

    public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
        this.purchaseOrderLine = purchaseOrderLine;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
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

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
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

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }

    public String getSupplierDelNoteNumber() {
        return supplierDelNoteNumber;
    }

    public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
        this.supplierDelNoteNumber = supplierDelNoteNumber;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReceiptLineNumber() {
        return receiptLineNumber;
    }

    public void setReceiptLineNumber(int receiptLineNumber) {
        this.receiptLineNumber = receiptLineNumber;
    }

    /**
     * A reception of quantity items of product, size and grade into the stock room, received today.
     */
    public ReceiveInStockHistory(BusinessUnit processBusinessUnit, StockRoom stockRoom, ReasonCode reasonCode, Customer customer,
            Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int receiptNumber,
            int receiptLineNumber, int quantity, long purchaseOrderNumber) {
        // Must come first so the superclass gets id -1 before the fields are copied in; Java
        // allows no statement before this call.
        this(-1);
        // The parameters are stored as given; none is checked for null, so a missing product or
        // stock room is only found by later readers.
        this.processBusinessUnit = processBusinessUnit;
        this.stockRoom = stockRoom;
        this.reasonCode = reasonCode;
        this.customer = customer;
        this.product = product;
        this.sizeDefinition = sizeDefinition;
        this.qualityGrade = qualityGrade;
        this.customerOwned = customerOwned;
        this.receiptNumber = receiptNumber;
        this.receiptLineNumber = receiptLineNumber;
        this.quantity = quantity;
        this.purchaseOrderNumber = purchaseOrderNumber;
        // Takes the clock at construction time, so an object built late in a batch carries a later
        // instant than one built early; the value includes the time of day in milliseconds.
        this.receiveDate = new Date(System.currentTimeMillis());
    }

    /**
     * As above, received at the workstation with the given code.
     */
    public ReceiveInStockHistory(BusinessUnit processBusinessUnit, StockRoom stockRoom, ReasonCode reasonCode, Customer customer,
            Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int receiptNumber,
            int receiptLineNumber, int quantity, long purchaseOrderNumber, String workstationCode) {
        // Reuses the twelve-argument constructor, so the receive date is the current time here
        // too.
        this(processBusinessUnit, stockRoom, reasonCode, customer, product, sizeDefinition, qualityGrade, customerOwned, receiptNumber,
                receiptLineNumber, quantity, purchaseOrderNumber);
        // Set after the chained call because Java requires the this(...) call first; leaving it
        // out keeps workstationCode null.
        this.workstationCode = workstationCode;
    }

    /**
     * As above, received on receiveDate (milliseconds), for corrections with an earlier date.
     */
    public ReceiveInStockHistory(BusinessUnit processBusinessUnit, StockRoom stockRoom, ReasonCode reasonCode, Customer customer,
            Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int receiptNumber,
            int receiptLineNumber, int quantity, long purchaseOrderNumber, long receiveDate) {
        // This overload differs from the workstation one only in its last parameter type, long
        // against String; a literal null as that argument selects the String version, since a long
        // cannot be null.
        this(processBusinessUnit, stockRoom, reasonCode, customer, product, sizeDefinition, qualityGrade, customerOwned, receiptNumber,
                receiptLineNumber, quantity, purchaseOrderNumber);
        // Overwrites the current time set by the chained constructor. Example: a receiveDate of
        // 86400000 stores the instant exactly one day after the epoch.
        this.receiveDate = new Date(receiveDate);
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }
}
