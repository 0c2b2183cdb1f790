/*
 * Keeps a supplier's number, name, type, terms, stockroom and active period as one persistent
 * record. Its four constructors all end in PersistentObject(id); two of them can also run
 * fillDefaultValues before the caller assigns any field of this class.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;

import java.sql.Date;

public class Supplier extends PersistentObject {

    private String buyerCode;
    private Currency currency;
    /**
     * java.sql.Date values, held as given; the class itself never compares dateactive with
     * dateinactive.
     */
    private Date dateactive;
    private Date dateinactive;
    /**
     * Independent of the two dates; nothing here derives it from them.
     */
    private boolean displayInactive;
    private String name;
    /**
     * Primitive int, so 0 until set by the setter or the four-argument constructor.
     */
    private int supplierNumber;
    /**
     * Stored as a plain int; this class gives no meaning to its values.
     */
    private int supplierType;
    private StockRoom supplyingStockroom;
    private String orderFormRemark;
    private String paymentTerms;
    private ShipmentType shipmentType;

    public Supplier() {
        this(-1);
    }

    public Supplier(long id) {
        super(id);
    }

    /**
     * Runs the inherited fillDefaultValues only when useFillDefault is true; with false it behaves
     * like Supplier(long).
     */
    public Supplier(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public Supplier(long id, boolean useFillDefault, int supplierNumber, String name) {
        // Chaining first means supplierNumber and name are assigned after fillDefaultValues, so
        // these two arguments win over any defaults it set for them.
        this(id, useFillDefault);
        this.supplierNumber = supplierNumber;
        this.name = name;
    }

    public String getBuyerCode() {
        return buyerCode;
    }

    public void setBuyerCode(String buyerCode) {
        this.buyerCode = buyerCode;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Date getDateactive() {
        return dateactive;
    }

    public void setDateactive(Date dateactive) {
        this.dateactive = dateactive;
    }

    public Date getDateinactive() {
        return dateinactive;
    }

    public void setDateinactive(Date dateinactive) {
        this.dateinactive = dateinactive;
    }

    public boolean isDisplayInactive() {
        return displayInactive;
    }

    public void setDisplayInactive(boolean displayInactive) {
        this.displayInactive = displayInactive;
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

    public void setSupplyingStockroom(StockRoom supplyingStockroom) {
        this.supplyingStockroom = supplyingStockroom;
    }

    public String getOrderFormRemark() {
        return orderFormRemark;
    }

    public void setOrderFormRemark(String orderFormRemark) {
        this.orderFormRemark = orderFormRemark;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public ShipmentType getShipmentType() {
        return shipmentType;
    }

    public void setShipmentType(ShipmentType shipmentType) {
        this.shipmentType = shipmentType;
    }
}
