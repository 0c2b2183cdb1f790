package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;

public class DTOStandardLocationPerProduct implements Serializable {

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

    public void setActive(boolean active) {
        this.active = active;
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

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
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

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProductTypeOfMerchandise(int productTypeOfMerchandise) {
        this.productTypeOfMerchandise = productTypeOfMerchandise;
    }

    public void setStandardTruckLoad(int standardTruckLoad) {
        this.standardTruckLoad = standardTruckLoad;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
