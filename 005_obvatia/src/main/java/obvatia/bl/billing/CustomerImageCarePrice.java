package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerImageCarePrice extends PersistentObject implements IPOChild {
    private Customer customer;
    private GeneralPriceList generalPriceList;
    private double price;
    private Product product;
    private Date ratificationStartDate;
    private Timestamp ratificationTimestamp;
    private long ratificationUserID;
    private SizeDefinition sizeDefinition;
    private Date startDate;
    private char dbFlag;

    public CustomerImageCarePrice() {
        this(-1);
    }

    public CustomerImageCarePrice(long id) {
        super(id);
        fillDefaultValues();
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setGeneralPriceList(GeneralPriceList generalPriceList) {
        this.generalPriceList = generalPriceList;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getRatificationStartDate() {
        return ratificationStartDate;
    }

    public void setRatificationStartDate(Date ratificationStartDate) {
        this.ratificationStartDate = ratificationStartDate;
    }

    public Timestamp getRatificationTimestamp() {
        return ratificationTimestamp;
    }

    public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
        this.ratificationTimestamp = ratificationTimestamp;
    }

    public long getRatificationUserID() {
        return ratificationUserID;
    }

    public void setRatificationUserID(long ratificationUserID) {
        this.ratificationUserID = ratificationUserID;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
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
        customer = null;
        generalPriceList = null;
        price = 0;
        product = null;
        ratificationStartDate = null;
        ratificationTimestamp = null;
        ratificationUserID = 0;
        sizeDefinition = null;
        startDate = null;
        dbFlag = 'I';
    }
}
