package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCBM6DelDays extends PersistentObject {
    private double circInventoryMultiplier;
    private int deliveriesPerWeek;
    private double loadPercentPerDay;
    private ProductListPerCustomer productListPerCustomer;

    public PLPCBM6DelDays() {
        this(-1);
    }

    public PLPCBM6DelDays(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getCircInventoryMultiplier() {
        return circInventoryMultiplier;
    }

    public void setCircInventoryMultiplier(double circInventoryMultiplier) {
        this.circInventoryMultiplier = circInventoryMultiplier;
    }

    public int getDeliveriesPerWeek() {
        return deliveriesPerWeek;
    }

    public void setDeliveriesPerWeek(int deliveriesPerWeek) {
        this.deliveriesPerWeek = deliveriesPerWeek;
    }

    public double getLoadPercentPerDay() {
        return loadPercentPerDay;
    }

    public void setLoadPercentPerDay(double loadPercentPerDay) {
        this.loadPercentPerDay = loadPercentPerDay;
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public void fillDefaultValues() {
        circInventoryMultiplier = 0;
        deliveriesPerWeek = 0;
        loadPercentPerDay = 0;
        productListPerCustomer = null;
    }
}
