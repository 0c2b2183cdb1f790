/*
 * Carries one work-order line keyed by workOrderLineId, with its product, its ordered, filled and
 * cancelled quantities, status, reason code and priority. It also holds the customer, route, stop,
 * stockroom, wearer and parent order the line belongs to. Each value sits behind a getter and
 * setter that store and return it unchanged. Lookups are held as DTOCodeDesc or DTONumber objects,
 * the parent order as DTOWorkOrderForWOPerProduct and the stockroom as DTOStockroomForWO, and
 * nothing is computed or validated here.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOStockroomLocation;
import obvatia.dto.garment.DTOWearer;

import java.sql.Timestamp;

/**
 * Built through PersistentObject's id constructor; the subclass adds only fields and accessors,
 * with no static helpers or derived values.
 */
public class DTOWorkOrdersPerProduct extends PersistentObject {

    /**
     * Held as an int rather than a boolean; the class attaches no meaning to particular values and
     * does not check a range.
     */
    private int addedToItemPickingPool;
    private int availability;
    private Timestamp availabilityTimestamp;
    /**
     * Each lookup reference starts null and stays null until its setter runs, so readers must
     * allow for an absent chain, customer, department or other lookup.
     */
    private DTOCodeDesc chain;
    private DTONumber customer;
    private DTONumber department;
    private DTONumber distributionPoint;
    /**
     * Points to a DTOWorkOrderForWOPerProduct rather than a WorkOrder; the class does not keep it
     * in step with the customer, route or stockroom held on this line.
     */
    private DTOWorkOrderForWOPerProduct dtoWorkOrder;
    private boolean emblemPicklistPrinted;
    private DTOCodeDesc finishingMethod;
    /**
     * Flags read false on a new instance, and no flag is ever set from other fields.
     */
    private boolean hasEmblemTemplate;
    private boolean hasModifications;
    private DTOStockroomForWO processingStockroom;
    private DTOCodeDesc product;
    private DTOCodeDesc productGroup;
    /**
     * Three independent ints: the class neither checks that filled plus cancelled stays within
     * ordered nor computes an open quantity from them.
     */
    private int quantityCancelled;
    private int quantityFilled;
    private int quantityOrdered;
    private DTOCodeDesc requestedQualityGrade;
    private DTONumber route;
    private DTOCodeDesc routeDay;
    private DTOCodeDesc sizeDefinition;
    private DTOCodeDesc status;
    /**
     * The location and the processing stockroom are separate references, with no check that the
     * location belongs to that stockroom.
     */
    private DTOStockroomLocation stockroomLocation;
    private DTONumber stop;
    private DTOWearer wearer;
    /**
     * A long kept apart from the id passed to the constructor; nothing here ties the two together.
     */
    private long workOrderLineId;
    private DTOCodeDesc workOrderLineReasonCode;
    /**
     * Held as a plain DTOCodeDesc, unlike the sales notes row, which declares its priority as
     * DTOOrderPriority.
     */
    private DTOCodeDesc orderpriority;

    /**
     * Uses -1 for the id, so default construction follows the same PersistentObject path as the id
     * constructor.
     */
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

    public DTOCodeDesc getChain() {
        return chain;
    }

    public void setChain(DTOCodeDesc chain) {
        this.chain = chain;
    }

    public DTONumber getCustomer() {
        return customer;
    }

    public void setCustomer(DTONumber customer) {
        this.customer = customer;
    }

    public DTONumber getDepartment() {
        return department;
    }

    public void setDepartment(DTONumber department) {
        this.department = department;
    }

    public DTONumber getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DTONumber distributionPoint) {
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

    public DTOCodeDesc getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(DTOCodeDesc finishingMethod) {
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

    /**
     * Stores the caller's object itself, so later changes to it show through
     * getProcessingStockroom; the other object setters do the same.
     */
    public void setProcessingStockroom(DTOStockroomForWO processingStockroom) {
        this.processingStockroom = processingStockroom;
    }

    public DTOCodeDesc getProduct() {
        return product;
    }

    public void setProduct(DTOCodeDesc product) {
        this.product = product;
    }

    public DTOCodeDesc getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(DTOCodeDesc productGroup) {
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

    public DTOCodeDesc getRequestedQualityGrade() {
        return requestedQualityGrade;
    }

    public void setRequestedQualityGrade(DTOCodeDesc requestedQualityGrade) {
        this.requestedQualityGrade = requestedQualityGrade;
    }

    public DTONumber getRoute() {
        return route;
    }

    public void setRoute(DTONumber route) {
        this.route = route;
    }

    public DTOCodeDesc getRouteDay() {
        return routeDay;
    }

    public void setRouteDay(DTOCodeDesc routeDay) {
        this.routeDay = routeDay;
    }

    public DTOCodeDesc getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(DTOCodeDesc sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public DTOCodeDesc getStatus() {
        return status;
    }

    public void setStatus(DTOCodeDesc status) {
        this.status = status;
    }

    public DTOStockroomLocation getStockroomLocation() {
        return stockroomLocation;
    }

    public void setStockroomLocation(DTOStockroomLocation stockroomLocation) {
        this.stockroomLocation = stockroomLocation;
    }

    public DTONumber getStop() {
        return stop;
    }

    public void setStop(DTONumber stop) {
        this.stop = stop;
    }

    public DTOWearer getWearer() {
        return wearer;
    }

    public void setWearer(DTOWearer wearer) {
        this.wearer = wearer;
    }

    public long getWorkOrderLineId() {
        return workOrderLineId;
    }

    public void setWorkOrderLineId(long workOrderLineId) {
        this.workOrderLineId = workOrderLineId;
    }

    public DTOCodeDesc getWorkOrderLineReasonCode() {
        return workOrderLineReasonCode;
    }

    public void setWorkOrderLineReasonCode(DTOCodeDesc workOrderLineReasonCode) {
        this.workOrderLineReasonCode = workOrderLineReasonCode;
    }

    public DTOCodeDesc getOrderpriority() {
        return orderpriority;
    }

    public void setOrderpriority(DTOCodeDesc orderpriority) {
        this.orderpriority = orderpriority;
    }
}
