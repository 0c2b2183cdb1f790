package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockRoom;

public class Supplier extends PersistentObject {

    private String buyerCode;
    private Currency currency;
    private Date dateactive;
    private Date dateinactive;
    private boolean displayInactive;
    private String name;
    private int supplierNumber;
    private int supplierType;
    private StockRoom supplyingStockroom;

    public Supplier() {
        this(-1);
    }

    public Supplier(long id) {
        super(id);
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setDateactive(Date dateactive) {
        this.dateactive = dateactive;
    }

    public void setDateinactive(Date dateinactive) {
        this.dateinactive = dateinactive;
    }

    public boolean isDisplayInactive() {
        return displayInactive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSupplierNumber() {
        return supplierNumber;
    }

    public void setSupplierNumber(int supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    public int getSupplierType() {
        return supplierType;
    }

    public void setSupplierType(int supplierType) {
        this.supplierType = supplierType;
    }

    public StockRoom getSupplyingStockroom() {
        return supplyingStockroom;
    }
}
