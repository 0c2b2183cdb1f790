package obvatia.dto.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;

public class DTOStandardLocationPerProduct extends PersistentObject {

    private boolean active;
    private String allowedGrade;
    private int currentStock;
    private boolean customerOwned;
    private boolean definePerSize;
    private Customer dtoCustomer;
    private Product dtoProduct;
    private int priority;
    private int productTypeOfMerchandise;
    private int standardTruckLoad;
    private StockRoomLocation stockRoomLocation;
    private long systemUserID;
    private Timestamp timestamp;

    public DTOStandardLocationPerProduct() {
        this(-1);
    }

    public DTOStandardLocationPerProduct(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAllowedGrade() {
        return allowedGrade;
    }

    public void setAllowedGrade(String allowedGrade) {
        this.allowedGrade = allowedGrade;
    }

    public int getCurrentStock() {
        return currentStock;
    }

    public void setCurrentStock(int currentStock) {
        this.currentStock = currentStock;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public boolean isDefinePerSize() {
        return definePerSize;
    }

    public void setDefinePerSize(boolean definePerSize) {
        this.definePerSize = definePerSize;
    }

    public Customer getDtoCustomer() {
        return dtoCustomer;
    }

    public void setDtoCustomer(Customer dtoCustomer) {
        this.dtoCustomer = dtoCustomer;
    }

    public Product getDtoProduct() {
        return dtoProduct;
    }

    public void setDtoProduct(Product dtoProduct) {
        this.dtoProduct = dtoProduct;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getProductTypeOfMerchandise() {
        return productTypeOfMerchandise;
    }

    public void setProductTypeOfMerchandise(int productTypeOfMerchandise) {
        this.productTypeOfMerchandise = productTypeOfMerchandise;
    }

    public int getStandardTruckLoad() {
        return standardTruckLoad;
    }

    public void setStandardTruckLoad(int standardTruckLoad) {
        this.standardTruckLoad = standardTruckLoad;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
