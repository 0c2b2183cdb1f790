package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOWorkOrderForWOPerProduct implements Serializable {

    private boolean driverSales;
    private boolean workOrderBlocked;
    private long workOrderDeliverFrom;
    private Date workOrderExpectedCompletionDate;
    private Date workOrderNeededDate;
    private boolean workOrderOrdered;
    private boolean workOrderPickListPrinted;
    private boolean workOrderPicked;
    private boolean workOrderPrinted;
    private int workOrderReasonCodeId;
    private int workOrderReasonCodeInventoryTrigger;
    private String workOrderReference;
    private int workOrderSubType;
    private boolean workorderAllowPhaseDelivery;
    private Date workorderCompletionDate;
    private Timestamp workorderCreationTimestamp;
    private long workorderNumber;
    private int workorderOrigin;
    private Date workorderRequestDate;

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public void setWorkOrderBlocked(boolean workOrderBlocked) {
        this.workOrderBlocked = workOrderBlocked;
    }

    public void setWorkOrderDeliverFrom(long workOrderDeliverFrom) {
        this.workOrderDeliverFrom = workOrderDeliverFrom;
    }

    public void setWorkOrderExpectedCompletionDate(Date workOrderExpectedCompletionDate) {
        this.workOrderExpectedCompletionDate = workOrderExpectedCompletionDate;
    }

    public void setWorkOrderNeededDate(Date workOrderNeededDate) {
        this.workOrderNeededDate = workOrderNeededDate;
    }

    public void setWorkOrderOrdered(boolean workOrderOrdered) {
        this.workOrderOrdered = workOrderOrdered;
    }

    public void setWorkOrderPickListPrinted(boolean workOrderPickListPrinted) {
        this.workOrderPickListPrinted = workOrderPickListPrinted;
    }

    public void setWorkOrderPicked(boolean workOrderPicked) {
        this.workOrderPicked = workOrderPicked;
    }

    public void setWorkOrderPrinted(boolean workOrderPrinted) {
        this.workOrderPrinted = workOrderPrinted;
    }

    public void setWorkOrderReasonCodeId(int workOrderReasonCodeId) {
        this.workOrderReasonCodeId = workOrderReasonCodeId;
    }

    public void setWorkOrderReasonCodeInventoryTrigger(int workOrderReasonCodeInventoryTrigger) {
        this.workOrderReasonCodeInventoryTrigger = workOrderReasonCodeInventoryTrigger;
    }

    public void setWorkOrderReference(String workOrderReference) {
        this.workOrderReference = workOrderReference;
    }

    public void setWorkOrderSubType(int workOrderSubType) {
        this.workOrderSubType = workOrderSubType;
    }

    public void setWorkorderAllowPhaseDelivery(boolean workorderAllowPhaseDelivery) {
        this.workorderAllowPhaseDelivery = workorderAllowPhaseDelivery;
    }

    public void setWorkorderCompletionDate(Date workorderCompletionDate) {
        this.workorderCompletionDate = workorderCompletionDate;
    }

    public void setWorkorderCreationTimestamp(Timestamp workorderCreationTimestamp) {
        this.workorderCreationTimestamp = workorderCreationTimestamp;
    }

    public void setWorkorderNumber(long workorderNumber) {
        this.workorderNumber = workorderNumber;
    }

    public void setWorkorderOrigin(int workorderOrigin) {
        this.workorderOrigin = workorderOrigin;
    }

    public void setWorkorderRequestDate(Date workorderRequestDate) {
        this.workorderRequestDate = workorderRequestDate;
    }
}
