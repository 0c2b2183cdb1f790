package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

import java.sql.Date;

public class CustomerMinResValueAmount extends PersistentObject {
    private double price;
    private ProductListPerCustomer productListPerCustomer;
    private Date startDate;

    public CustomerMinResValueAmount() {
        this(-1);
    }

    public CustomerMinResValueAmount(long id) {
        super(id);
        fillDefaultValues();
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void fillDefaultValues() {
        price = 0;
        productListPerCustomer = null;
        startDate = null;
    }
}
