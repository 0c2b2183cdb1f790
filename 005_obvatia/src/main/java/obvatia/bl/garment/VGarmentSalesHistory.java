package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class VGarmentSalesHistory extends PersistentObject {

    private double amount;
    private double discountPercentage;
    private String productCode;
    private String productDesc;
    private int quantity;
    private double salesPrice;
    private String sizeCode;
    private String wearerName;
    private int wearerNumber;

    public VGarmentSalesHistory() {
        this(-1);
    }

    public VGarmentSalesHistory(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public String getWearerName() {
        return wearerName;
    }

    public int getWearerNumber() {
        return wearerNumber;
    }
}
