/*
 * Links a product to a StockRoomLocation, optionally for one customer. It adds an active flag, a
 * customer-owned flag, a priority, an allowed grade, a current stock and a standard truck load. A
 * definePerSize flag sits beside allSizes, a list of StandardLocationPerSize. Neither is set from
 * the other, so the flag and the list can disagree. All values are kept exactly as set.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;

import java.util.List;

public class StandardLocationPerProduct extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X', like the same field on StandardLocationPerSize and StandardInventory, and is
     * only stored and returned.
     */
    private char dbFlag = 'X';
    private boolean active;
    private List<StandardLocationPerSize> allSizes;
    /**
     * A free string with no check against any list of grades here. It is null until set.
     */
    private String allowedGrade;
    private int currentStock;
    private Customer customer;
    private boolean customerOwned;
    private boolean definePerSize;
    /**
     * Any int is accepted. This class neither sorts by priority nor rejects equal priorities on
     * different locations.
     */
    private int priority;
    private Product product;
    private int standardTruckLoad;
    private StockRoomLocation stockRoomLocation;

    public StandardLocationPerProduct() {
        this(-1);
    }

    public StandardLocationPerProduct(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<StandardLocationPerSize> getAllSizes() {
        return allSizes;
    }

    /**
     * Stores the caller's list itself, with no copy, unlike StandardInventory.setDefaultPrices, so
     * outside changes to that list show here.
     */
    public void setAllSizes(List<StandardLocationPerSize> allSizes) {
        this.allSizes = allSizes;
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

    public boolean isDefinePerSize() {
        return definePerSize;
    }

    public void setDefinePerSize(boolean definePerSize) {
        this.definePerSize = definePerSize;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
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
}
