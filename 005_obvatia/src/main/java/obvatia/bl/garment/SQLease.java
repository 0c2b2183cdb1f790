package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class SQLease extends PersistentObject {

    private ArrayList allSQLeaseDetails;
    private Customer customer;
    private DistributionPoint distributionPoint;
    private double price;
    private Product product;
    private int quantity;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;
    private WearerEmployment wearerEmployment;

    public SQLease() {
        this(-1);
    }

    public SQLease(long id) {
        super(id);
    }

    public ArrayList getAllSQLeaseDetails() {
        return allSQLeaseDetails;
    }

    public void setAllSQLeaseDetails(ArrayList allSQLeaseDetails) {
        this.allSQLeaseDetails = allSQLeaseDetails;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
