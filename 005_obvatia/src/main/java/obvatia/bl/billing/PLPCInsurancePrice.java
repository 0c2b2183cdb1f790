package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

import java.sql.Date;

public class PLPCInsurancePrice extends PersistentObject implements IPOChild {
    private double price;
    private ProductListPerCustomer productListPerCustomer;
    private Date startDate;
    private char dbFlag;

    public PLPCInsurancePrice() {
        this(-1);
    }

    public PLPCInsurancePrice(long id) {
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

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        price = 0;
        productListPerCustomer = null;
        startDate = null;
        dbFlag = 'I';
    }
}
