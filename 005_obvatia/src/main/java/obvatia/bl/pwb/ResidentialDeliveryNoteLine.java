package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Holds three separate business units (internal, invoice, process). Nothing here makes them equal
 * or falls back from one to another.
 */
public class ResidentialDeliveryNoteLine extends PersistentObject {

    private Customer customer;
    private Date deliveryDate;
    private DeliveryPoint deliveryPoint;
    private Department department;
    private DistributionPoint distributionPoint;
    /**
     * product, sizeDefinition and finishingMethod are independent references. Nothing here checks
     * that the size or finishing method belongs to the product.
     */
    private FinishingMethod finishingMethod;
    private BusinessUnit internalBU;
    private BusinessUnit invoiceBU;
    private PackingNote packingNote;
    private BusinessUnit processBU;
    private Product product;
    /**
     * qtyOut is an int with no range check, and a new line reads 0.
     */
    private int qtyOut;
    /**
     * route and routeControl have their own setters, and neither is derived from the other.
     */
    private Route route;
    private RouteControl routeControl;
    private SizeDefinition sizeDefinition;
    /**
     * stop and stopNumber are set independently, so setting stop does not fill stopNumber.
     */
    private Stop stop;
    /**
     * Unlike the other numbers this is an Integer, so null (no stop number) is distinct from 0.
     */
    private Integer stopNumber;

    public ResidentialDeliveryNoteLine() {
        this(-1);
    }

    public ResidentialDeliveryNoteLine(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public BusinessUnit getInternalBU() {
        return internalBU;
    }

    public void setInternalBU(BusinessUnit internalBU) {
        this.internalBU = internalBU;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public BusinessUnit getProcessBU() {
        return processBU;
    }

    public void setProcessBU(BusinessUnit processBU) {
        this.processBU = processBU;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyOut() {
        return qtyOut;
    }

    public void setQtyOut(int qtyOut) {
        this.qtyOut = qtyOut;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Integer getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(Integer stopNumber) {
        this.stopNumber = stopNumber;
    }
}
