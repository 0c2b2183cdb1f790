package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.garment.DTOStockroomLocation;

public class DTOWorkOrdersPerProduct implements Serializable {

    private int addedToItemPickingPool;
    private int availability;
    private Timestamp availabilityTimestamp;
    private Chain chain;
    private Customer customer;
    private Department department;
    private DistributionPoint distributionPoint;
    private DTOWorkOrderForWOPerProduct dtoWorkOrder;
    private boolean emblemPicklistPrinted;
    private FinishingMethod finishingMethod;
    private boolean hasEmblemTemplate;
    private boolean hasModifications;
    private long ID;
    private DTOStockroomForWO processingStockroom;
    private Product product;
    private ProductGroup productGroup;
    private int quantityCancelled;
    private int quantityFilled;
    private int quantityOrdered;
    private QualityGrade requestedQualityGrade;
    private Route route;
    private Day routeDay;
    private SizeDefinition sizeDefinition;
    private Status status;
    private DTOStockroomLocation stockroomLocation;
    private Stop stop;
    private Timestamp timestamp;
    private Wearer wearer;
    private long workOrderLineId;
    private String workOrderLineReasonCode;

    public void setAddedToItemPickingPool(int addedToItemPickingPool) {
        this.addedToItemPickingPool = addedToItemPickingPool;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public Chain getChain() {
        return chain;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Department getDepartment() {
        return department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public DTOWorkOrderForWOPerProduct getDtoWorkOrder() {
        return dtoWorkOrder;
    }

    public void setEmblemPicklistPrinted(boolean emblemPicklistPrinted) {
        this.emblemPicklistPrinted = emblemPicklistPrinted;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setHasEmblemTemplate(boolean hasEmblemTemplate) {
        this.hasEmblemTemplate = hasEmblemTemplate;
    }

    public void setHasModifications(boolean hasModifications) {
        this.hasModifications = hasModifications;
    }

    public long getID() {
        return ID;
    }

    public void setProcessingStockroom(DTOStockroomForWO processingStockroom) {
        this.processingStockroom = processingStockroom;
    }

    public Product getProduct() {
        return product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public void setQuantityFilled(int quantityFilled) {
        this.quantityFilled = quantityFilled;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public QualityGrade getRequestedQualityGrade() {
        return requestedQualityGrade;
    }

    public Route getRoute() {
        return route;
    }

    public Day getRouteDay() {
        return routeDay;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public Status getStatus() {
        return status;
    }

    public DTOStockroomLocation getStockroomLocation() {
        return stockroomLocation;
    }

    public Stop getStop() {
        return stop;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWorkOrderLineId(long workOrderLineId) {
        this.workOrderLineId = workOrderLineId;
    }

    public String getWorkOrderLineReasonCode() {
        return workOrderLineReasonCode;
    }
}
