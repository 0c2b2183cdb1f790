package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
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
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.garment.DTOStockroomLocation;

public class DTOWorkOrdersPerProduct extends PersistentObject {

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
    private DTOCodeDesc orderpriority;

    public DTOWorkOrdersPerProduct() {
        this(-1);
    }

    public DTOWorkOrdersPerProduct(long id) {
        super(id);
    }

    public int getAddedToItemPickingPool() {
        return addedToItemPickingPool;
    }

    public void setAddedToItemPickingPool(int addedToItemPickingPool) {
        this.addedToItemPickingPool = addedToItemPickingPool;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public Timestamp getAvailabilityTimestamp() {
        return availabilityTimestamp;
    }

    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public Chain getChain() {
        return chain;
    }

    public void setChain(Chain chain) {
        this.chain = chain;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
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

    public DTOWorkOrderForWOPerProduct getDtoWorkOrder() {
        return dtoWorkOrder;
    }

    public void setDtoWorkOrder(DTOWorkOrderForWOPerProduct dtoWorkOrder) {
        this.dtoWorkOrder = dtoWorkOrder;
    }

    public boolean isEmblemPicklistPrinted() {
        return emblemPicklistPrinted;
    }

    public void setEmblemPicklistPrinted(boolean emblemPicklistPrinted) {
        this.emblemPicklistPrinted = emblemPicklistPrinted;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean isHasEmblemTemplate() {
        return hasEmblemTemplate;
    }

    public void setHasEmblemTemplate(boolean hasEmblemTemplate) {
        this.hasEmblemTemplate = hasEmblemTemplate;
    }

    public boolean isHasModifications() {
        return hasModifications;
    }

    public void setHasModifications(boolean hasModifications) {
        this.hasModifications = hasModifications;
    }

    public DTOStockroomForWO getProcessingStockroom() {
        return processingStockroom;
    }

    public void setProcessingStockroom(DTOStockroomForWO processingStockroom) {
        this.processingStockroom = processingStockroom;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public int getQuantityCancelled() {
        return quantityCancelled;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public int getQuantityFilled() {
        return quantityFilled;
    }

    public void setQuantityFilled(int quantityFilled) {
        this.quantityFilled = quantityFilled;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public QualityGrade getRequestedQualityGrade() {
        return requestedQualityGrade;
    }

    public void setRequestedQualityGrade(QualityGrade requestedQualityGrade) {
        this.requestedQualityGrade = requestedQualityGrade;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Day getRouteDay() {
        return routeDay;
    }

    public void setRouteDay(Day routeDay) {
        this.routeDay = routeDay;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public DTOStockroomLocation getStockroomLocation() {
        return stockroomLocation;
    }

    public void setStockroomLocation(DTOStockroomLocation stockroomLocation) {
        this.stockroomLocation = stockroomLocation;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public long getWorkOrderLineId() {
        return workOrderLineId;
    }

    public void setWorkOrderLineId(long workOrderLineId) {
        this.workOrderLineId = workOrderLineId;
    }

    public String getWorkOrderLineReasonCode() {
        return workOrderLineReasonCode;
    }

    public void setWorkOrderLineReasonCode(String workOrderLineReasonCode) {
        this.workOrderLineReasonCode = workOrderLineReasonCode;
    }

    public DTOCodeDesc getOrderpriority() {
        return orderpriority;
    }

    public void setOrderpriority(DTOCodeDesc orderpriority) {
        this.orderpriority = orderpriority;
    }
}
