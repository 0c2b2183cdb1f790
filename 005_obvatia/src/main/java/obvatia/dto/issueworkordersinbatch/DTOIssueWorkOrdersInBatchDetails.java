/*
 * Carries one work order's detail row. It holds numbers for the work order, customer, wearer and
 * department, and the ordered, filled and cancelled quantities. It also holds four dates and
 * code-description pairs for business unit, stockroom, status, delivery point and reason. Every
 * field has only a setter, so from Java the object is filled and then handed on. Because field
 * visibility is ANY, Jackson takes the values from the private fields when serializing.
 */
package obvatia.dto.issueworkordersinbatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOIssueWorkOrdersInBatchDetails implements Serializable {

    private long workOrderNumber;
    /**
     * The dates are java.util.Date, which is mutable. The setters store the reference they are
     * given, so a caller that changes its Date afterward changes this record as well.
     */
    private Date requestedDate;
    private long customerNumber;
    private String customerName;
    private long wearerNumber;
    private String wearerName;
    /**
     * The three quantities are independent ints. Nothing checks that filled plus cancelled stays
     * within ordered, or that any of them is non-negative.
     */
    private int qtyOrdered;
    private int qtyFilled;
    private int qtyCancelled;
    /**
     * entryDate, neededDate and expectedCompletionDate each stay null until set, and nothing
     * orders them against one another or against requestedDate.
     */
    private Date entryDate;
    private Date neededDate;
    private Date expectedCompletionDate;
    private String referenceNumber;
    /**
     * Codes and descriptions come in pairs that are set separately; nothing keeps a description
     * consistent with its code.
     */
    private String businessUnitCode;
    private String businessUnitDescription;
    private String stockroomCode;
    private String stockroomDescription;
    private String statusCode;
    private String statusDescription;
    private long departmentNumber;
    private String departmentDescription;
    /**
     * deliveryPointCode is a String, unlike the numeric customer, wearer and department numbers.
     */
    private String deliveryPointCode;
    private String deliveryPointDesc;
    private String reasonCode;
    private String reasonCodeDesc;

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    /**
     * Stores the given Date as is; passing null leaves the field empty.
     */
    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public void setQtyFilled(int qtyFilled) {
        this.qtyFilled = qtyFilled;
    }

    public void setQtyCancelled(int qtyCancelled) {
        this.qtyCancelled = qtyCancelled;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public void setNeededDate(Date neededDate) {
        this.neededDate = neededDate;
    }

    public void setExpectedCompletionDate(Date expectedCompletionDate) {
        this.expectedCompletionDate = expectedCompletionDate;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setBusinessUnitCode(String businessUnitCode) {
        this.businessUnitCode = businessUnitCode;
    }

    public void setBusinessUnitDescription(String businessUnitDescription) {
        this.businessUnitDescription = businessUnitDescription;
    }

    public void setStockroomCode(String stockroomCode) {
        this.stockroomCode = stockroomCode;
    }

    public void setStockroomDescription(String stockroomDescription) {
        this.stockroomDescription = stockroomDescription;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setReasonCodeDesc(String reasonCodeDesc) {
        this.reasonCodeDesc = reasonCodeDesc;
    }
}
