package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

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

    public ReceiveInStockHistory() {
        this(-1);
    }

    public ReceiveInStockHistory(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLotNumber(int lotNumber) {
        this.lotNumber = lotNumber;
    }

    public long getPrimaryId() {
        return primaryId;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public Product getProduct() {
        return product;
    }

    public PurchaseOrderLine getPurchaseOrderLine() {
        return purchaseOrderLine;
    }

    public int getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public String getRowCode() {
        return rowCode;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }

    public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
        this.supplierDelNoteNumber = supplierDelNoteNumber;
    }
}
