/*
 * Gathers the work-order attributes needed per product. These are status flags (blocked, ordered,
 * printed, pick list printed, picked, phase delivery allowed, driver sales, purchase order
 * exists), several dates, reason code values, origin, subtype, a reference string and the work
 * order number. Every member is a field with one getter and one setter that read or write it
 * directly. No method looks at any other field, so the flags follow no order among themselves and
 * any combination of them can be stored.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOWorkOrderForWOPerProduct implements Serializable {

    /**
     * Every boolean starts false. A new instance therefore reports the work order as not blocked,
     * not ordered, not printed and not picked until the setters say otherwise.
     */
    private boolean driverSales;
    private boolean workOrderBlocked;
    private long workOrderDeliverFrom;
    /**
     * Day-level values use java.sql.Date, while the creation moment uses java.sql.Timestamp, which
     * can also hold nanoseconds.
     */
    private Date workOrderExpectedCompletionDate;
    private Date workOrderNeededDate;
    private boolean workOrderOrdered;
    private boolean workOrderPickListPrinted;
    private boolean workOrderPicked;
    private boolean workOrderPrinted;
    /**
     * The reason code id and its inventory trigger are separate ints. Neither is derived from the
     * other, so setting one leaves the other unchanged.
     */
    private int workOrderReasonCodeId;
    private int workOrderReasonCodeInventoryTrigger;
    /**
     * The reference is the only String field, and it is null until set.
     */
    private String workOrderReference;
    private int workOrderSubType;
    private boolean workorderAllowPhaseDelivery;
    private Date workorderCompletionDate;
    /**
     * The setter stores the Timestamp object it is passed, not a copy, so a later change made to
     * that object through another reference also shows through the getter. The same holds for each
     * Date field.
     */
    private Timestamp workorderCreationTimestamp;
    /**
     * This class does not extend PersistentObject, so this long number is the only work-order
     * identifier it carries. It reads 0 until set.
     */
    private long workorderNumber;
    /**
     * Origin and subtype are raw ints with no range check: any int value is stored and returned as
     * is, and each reads 0 before its setter runs.
     */
    private int workorderOrigin;
    private Date workorderRequestDate;
    /**
     * existsPurchaseOrder is whatever the caller sets, not the result of a lookup. It stays false
     * unless setExistsPurchaseOrder(true) is called.
     */
    private boolean existsPurchaseOrder;

    public boolean isDriverSales() {
        return driverSales;
    }

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public boolean isWorkOrderBlocked() {
        return workOrderBlocked;
    }

    public void setWorkOrderBlocked(boolean workOrderBlocked) {
        this.workOrderBlocked = workOrderBlocked;
    }

    public long getWorkOrderDeliverFrom() {
        return workOrderDeliverFrom;
    }

    public void setWorkOrderDeliverFrom(long workOrderDeliverFrom) {
        this.workOrderDeliverFrom = workOrderDeliverFrom;
    }

    public Date getWorkOrderExpectedCompletionDate() {
        return workOrderExpectedCompletionDate;
    }

    public void setWorkOrderExpectedCompletionDate(Date workOrderExpectedCompletionDate) {
        this.workOrderExpectedCompletionDate = workOrderExpectedCompletionDate;
    }

    public Date getWorkOrderNeededDate() {
        return workOrderNeededDate;
    }

    public void setWorkOrderNeededDate(Date workOrderNeededDate) {
        this.workOrderNeededDate = workOrderNeededDate;
    }

    public boolean isWorkOrderOrdered() {
        return workOrderOrdered;
    }

    public void setWorkOrderOrdered(boolean workOrderOrdered) {
        this.workOrderOrdered = workOrderOrdered;
    }

    public boolean isWorkOrderPickListPrinted() {
        return workOrderPickListPrinted;
    }

    public void setWorkOrderPickListPrinted(boolean workOrderPickListPrinted) {
        this.workOrderPickListPrinted = workOrderPickListPrinted;
    }

    public boolean isWorkOrderPicked() {
        return workOrderPicked;
    }

    public void setWorkOrderPicked(boolean workOrderPicked) {
        this.workOrderPicked = workOrderPicked;
    }

    public boolean isWorkOrderPrinted() {
        return workOrderPrinted;
    }

    public void setWorkOrderPrinted(boolean workOrderPrinted) {
        this.workOrderPrinted = workOrderPrinted;
    }

    public int getWorkOrderReasonCodeId() {
        return workOrderReasonCodeId;
    }

    public void setWorkOrderReasonCodeId(int workOrderReasonCodeId) {
        this.workOrderReasonCodeId = workOrderReasonCodeId;
    }

    public int getWorkOrderReasonCodeInventoryTrigger() {
        return workOrderReasonCodeInventoryTrigger;
    }

    public void setWorkOrderReasonCodeInventoryTrigger(int workOrderReasonCodeInventoryTrigger) {
        this.workOrderReasonCodeInventoryTrigger = workOrderReasonCodeInventoryTrigger;
    }

    public String getWorkOrderReference() {
        return workOrderReference;
    }

    public void setWorkOrderReference(String workOrderReference) {
        this.workOrderReference = workOrderReference;
    }

    public int getWorkOrderSubType() {
        return workOrderSubType;
    }

    public void setWorkOrderSubType(int workOrderSubType) {
        this.workOrderSubType = workOrderSubType;
    }

    public boolean isWorkorderAllowPhaseDelivery() {
        return workorderAllowPhaseDelivery;
    }

    public void setWorkorderAllowPhaseDelivery(boolean workorderAllowPhaseDelivery) {
        this.workorderAllowPhaseDelivery = workorderAllowPhaseDelivery;
    }

    public Date getWorkorderCompletionDate() {
        return workorderCompletionDate;
    }

    public void setWorkorderCompletionDate(Date workorderCompletionDate) {
        this.workorderCompletionDate = workorderCompletionDate;
    }

    public Timestamp getWorkorderCreationTimestamp() {
        return workorderCreationTimestamp;
    }

    public void setWorkorderCreationTimestamp(Timestamp workorderCreationTimestamp) {
        this.workorderCreationTimestamp = workorderCreationTimestamp;
    }

    public long getWorkorderNumber() {
        return workorderNumber;
    }

    public void setWorkorderNumber(long workorderNumber) {
        this.workorderNumber = workorderNumber;
    }

    public int getWorkorderOrigin() {
        return workorderOrigin;
    }

    public void setWorkorderOrigin(int workorderOrigin) {
        this.workorderOrigin = workorderOrigin;
    }

    public Date getWorkorderRequestDate() {
        return workorderRequestDate;
    }

    public void setWorkorderRequestDate(Date workorderRequestDate) {
        this.workorderRequestDate = workorderRequestDate;
    }

    public boolean isExistsPurchaseOrder() {
        return existsPurchaseOrder;
    }

    public void setExistsPurchaseOrder(boolean existsPurchaseOrder) {
        this.existsPurchaseOrder = existsPurchaseOrder;
    }
}
