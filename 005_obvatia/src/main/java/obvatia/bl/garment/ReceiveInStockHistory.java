package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;

public class ReceiveInStockHistory extends PersistentObject {

    private Customer customer;
    private boolean customerOwned;
    private String locationCode;
    private int lotNumber;
    private long primaryId;
    private BusinessUnit processBusinessUnit;
    private Product product;
    private PurchaseOrderLine purchaseOrderLine;
    private int purchaseOrderNumber;
    private QualityGrade qualityGrade;
    private int quantity;
    private int receiptNumber;
    private Date receiveDate;
    private String rowCode;
    private SizeDefinition sizeDefinition;
    private StockReservationPerGrade stockReservationPerGrade;
    private StockRoom stockRoom;
    private StockRoomLocation stockRoomLocation;
    private String supplierDelNoteNumber;
    private String areaCode;
    private TransactionType transactionType;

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

    public int getLotNumber() {
        return lotNumber;
    }

    public void setLotNumber(int lotNumber) {
        this.lotNumber = lotNumber;
    }

    public long getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(long primaryId) {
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

    public int getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(int purchaseOrderNumber) {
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
}
