/*
 * Carries one row of a work-order sales notes table as plain fields, each with a getter and setter
 * that store and return the value unchanged, so callers can fill a row and read it back. Lookup
 * values such as department, shipment type, delivery terms and distribution point are held as
 * DTOCodeDesc objects. The priority is a DTOOrderPriority, and every other field is a primitive,
 * String, java.sql.Date or Timestamp. No setter checks its input and no field is computed from
 * another. The one piece of behaviour is the static fillWoFromDto, which writes five of the row's
 * values onto a WorkOrder.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;
import obvatia.dto.delivery.DTOReasonCode;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Instances go through PersistentObject's id constructor; beyond that this subclass adds only
 * state, accessors and one static copy helper.
 */
public class DTOWorkOrderSalesNotesTable extends PersistentObject {

    /**
     * Kept as one String, separately from historyPickListNumbers; nothing here splits or parses
     * it, so its format is whatever the code that sets it writes.
     */
    private String activePickListNumbers;
    /**
     * Availability and its timestamp are set independently and neither setter touches the other,
     * so a caller that changes one must set the other itself to keep them in step.
     */
    private int availability;
    private Timestamp availabilityTimestamp;
    private boolean blocked;
    /**
     * One of three separate unit ids, alongside invoiceBusinessUnitID and
     * processingStockRoomManagedByBUID; the class does not require them to match or default one
     * from another.
     */
    private long businessUnitID;
    /**
     * One of five separate java.sql.Date fields (entry, request, needed, expected complete,
     * completion); no ordering between them is checked, so a completion date earlier than the
     * entry date is accepted.
     */
    private Date completionDate;
    private String contactPersonName;
    /**
     * An int, unlike the long customer, debtor and sales-employee numbers, so it holds values only
     * up to Integer.MAX_VALUE.
     */
    private int contactPersonNumber;
    private String createdBy;
    private Timestamp creationTimestamp;
    private long creationUserID;
    private long creditWorkOrderNumber;
    private String customerCurrencyCode;
    /**
     * Stored beside totalNetAmount but never applied to it; nothing in this class rounds the
     * amount to this many decimals.
     */
    private int customerCurrencyDecimals;
    /**
     * Customer id, name and number are three independent fields, as are the debtor's name and
     * number; setting one does not update or check the others.
     */
    private long customerID;
    private String customerName;
    private long customerNumber;
    private DTOCodeDesc DTODistributionPoint;
    /**
     * The field has the same simple name as its type, and in an expression inside this class that
     * name resolves to the field, so static members of DTOOrderPriority would have to be reached
     * through its qualified name.
     */
    private DTOOrderPriority DTOOrderPriority;
    private DTOCodeDesc DTOWorkOrderReferenceNumber;
    private String debtorName;
    private long debtorNumber;
    private long deliverFrom;
    private boolean directInvoice;
    /**
     * The charge and its percentage are held side by side; neither is computed here from the other
     * or from totalNetAmount.
     */
    private double directSalesHandlingCharge;
    private double directSalesHandlingChargePerc;
    private boolean driverSales;
    private Date entryDate;
    private Date expectedCompleteDate;
    private String historyPickListNumbers;
    private long invoiceBusinessUnitID;
    private long invoiceHeaderNumber;
    /**
     * Invoice status is an int while the row's own status in statusCode is a String; the class
     * maps neither to a set of allowed values.
     */
    private int invoiceStatus;
    private long mountingOrderNumber;
    private boolean mountingOrderSales;
    private Date neededDate;
    private boolean offer;
    private String opportunity;
    private int origin;
    private boolean pickListPrinted;
    private String processingStockRoomCode;
    private long processingStockRoomManagedByBUID;
    private String processingStockRoomName;
    /**
     * The packed quantities are doubles while quantityOrdered is a long, so a mixed comparison
     * promotes the long to double: an order of 10 against 9.5 packed compares as 10.0 > 9.5.
     */
    private double quantityBeingPacked;
    private double quantityPacked;
    private String referenceNumber;
    private String remark;
    private Date requestDate;
    /**
     * The route is held twice, as a long id and an int number, with nothing linking the two.
     */
    private long routeID;
    private int routeNumber;
    /**
     * Two sales employee slots, each a name and number pair; the second slot does not depend on
     * the first being filled.
     */
    private String salesEmployee1Name;
    private long salesEmployee1Number;
    private String salesEmployee2Name;
    private long salesEmployee2Number;
    private boolean salesWearers;
    private String statusCode;
    /**
     * A binary double, so sums of amounts can carry small representation errors; for example, 0.1
     * + 0.2 gives 0.30000000000000004.
     */
    private double totalNetAmount;
    private long workOrderNumber;
    private boolean workOrderPicked;
    /**
     * A plain flag that stays false until a caller sets it; it is not derived from the pick-list
     * number strings or from any other field.
     */
    private boolean anyNewInProgressPNLinked;
    private DTOCodeDesc DTOCommunicationMethod;
    private DTOCodeDesc DTODeliveryTerms;
    private DTOCodeDesc DTODepartment;
    private DTOCodeDesc DTODrivingDay;
    private DTOCodeDesc DTOReasonCode;
    private DTOCodeDesc DTOShipmentType;
    /**
     * Declared as a long, the only whole-number quantity in this row.
     */
    private long quantityOrdered;

    /**
     * Delegates with -1, so an instance built without an id still runs through the same
     * PersistentObject constructor as one built with an id. Unset primitives then read as 0 or
     * false, and object fields read as null.
     */
    public DTOWorkOrderSalesNotesTable() {
        this(-1);
    }

    /**
     * The id goes straight to PersistentObject; this subclass keeps no copy of it in its own
     * fields.
     */
    public DTOWorkOrderSalesNotesTable(long id) {
        super(id);
    }

    public String getActivePickListNumbers() {
        return activePickListNumbers;
    }

    public void setActivePickListNumbers(String activePickListNumbers) {
        this.activePickListNumbers = activePickListNumbers;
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

    /**
     * Keeps the caller's Timestamp object itself. java.sql.Timestamp is mutable, so later changes
     * to that object show through getAvailabilityTimestamp, and the Date setters behave the same
     * way.
     */
    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public String getContactPersonName() {
        return contactPersonName;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public int getContactPersonNumber() {
        return contactPersonNumber;
    }

    public void setContactPersonNumber(int contactPersonNumber) {
        this.contactPersonNumber = contactPersonNumber;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationUserID() {
        return creationUserID;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public long getCreditWorkOrderNumber() {
        return creditWorkOrderNumber;
    }

    public void setCreditWorkOrderNumber(long creditWorkOrderNumber) {
        this.creditWorkOrderNumber = creditWorkOrderNumber;
    }

    public String getCustomerCurrencyCode() {
        return customerCurrencyCode;
    }

    public void setCustomerCurrencyCode(String customerCurrencyCode) {
        this.customerCurrencyCode = customerCurrencyCode;
    }

    public int getCustomerCurrencyDecimals() {
        return customerCurrencyDecimals;
    }

    public void setCustomerCurrencyDecimals(int customerCurrencyDecimals) {
        this.customerCurrencyDecimals = customerCurrencyDecimals;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public DTOCodeDesc getDTODistributionPoint() {
        return DTODistributionPoint;
    }

    /**
     * Accepts null, and each DTOCodeDesc getter returns null until its setter runs, so readers of
     * a fresh row must allow for an absent lookup.
     */
    public void setDTODistributionPoint(DTOCodeDesc DTODistributionPoint) {
        this.DTODistributionPoint = DTODistributionPoint;
    }

    public DTOOrderPriority getDTOOrderPriority() {
        return DTOOrderPriority;
    }

    /**
     * The parameter shadows the field of the same name, so the this. prefix is what makes the
     * assignment reach the field; without it the parameter would be assigned to itself and the
     * field would stay unchanged.
     */
    public void setDTOOrderPriority(DTOOrderPriority DTOOrderPriority) {
        this.DTOOrderPriority = DTOOrderPriority;
    }

    public DTOCodeDesc getDTOWorkOrderReferenceNumber() {
        return DTOWorkOrderReferenceNumber;
    }

    public void setDTOWorkOrderReferenceNumber(DTOCodeDesc DTOWorkOrderReferenceNumber) {
        this.DTOWorkOrderReferenceNumber = DTOWorkOrderReferenceNumber;
    }

    public String getDebtorName() {
        return debtorName;
    }

    public void setDebtorName(String debtorName) {
        this.debtorName = debtorName;
    }

    public long getDebtorNumber() {
        return debtorNumber;
    }

    public void setDebtorNumber(long debtorNumber) {
        this.debtorNumber = debtorNumber;
    }

    public long getDeliverFrom() {
        return deliverFrom;
    }

    public void setDeliverFrom(long deliverFrom) {
        this.deliverFrom = deliverFrom;
    }

    public boolean isDirectInvoice() {
        return directInvoice;
    }

    public void setDirectInvoice(boolean directInvoice) {
        this.directInvoice = directInvoice;
    }

    public double getDirectSalesHandlingCharge() {
        return directSalesHandlingCharge;
    }

    public void setDirectSalesHandlingCharge(double directSalesHandlingCharge) {
        this.directSalesHandlingCharge = directSalesHandlingCharge;
    }

    public double getDirectSalesHandlingChargePerc() {
        return directSalesHandlingChargePerc;
    }

    public void setDirectSalesHandlingChargePerc(double directSalesHandlingChargePerc) {
        this.directSalesHandlingChargePerc = directSalesHandlingChargePerc;
    }

    public boolean isDriverSales() {
        return driverSales;
    }

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public Date getExpectedCompleteDate() {
        return expectedCompleteDate;
    }

    public void setExpectedCompleteDate(Date expectedCompleteDate) {
        this.expectedCompleteDate = expectedCompleteDate;
    }

    public String getHistoryPickListNumbers() {
        return historyPickListNumbers;
    }

    public void setHistoryPickListNumbers(String historyPickListNumbers) {
        this.historyPickListNumbers = historyPickListNumbers;
    }

    public long getInvoiceBusinessUnitID() {
        return invoiceBusinessUnitID;
    }

    public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
        this.invoiceBusinessUnitID = invoiceBusinessUnitID;
    }

    public long getInvoiceHeaderNumber() {
        return invoiceHeaderNumber;
    }

    public void setInvoiceHeaderNumber(long invoiceHeaderNumber) {
        this.invoiceHeaderNumber = invoiceHeaderNumber;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public long getMountingOrderNumber() {
        return mountingOrderNumber;
    }

    public void setMountingOrderNumber(long mountingOrderNumber) {
        this.mountingOrderNumber = mountingOrderNumber;
    }

    public boolean isMountingOrderSales() {
        return mountingOrderSales;
    }

    public void setMountingOrderSales(boolean mountingOrderSales) {
        this.mountingOrderSales = mountingOrderSales;
    }

    public Date getNeededDate() {
        return neededDate;
    }

    public void setNeededDate(Date neededDate) {
        this.neededDate = neededDate;
    }

    public boolean isOffer() {
        return offer;
    }

    public void setOffer(boolean offer) {
        this.offer = offer;
    }

    public String getOpportunity() {
        return opportunity;
    }

    public void setOpportunity(String opportunity) {
        this.opportunity = opportunity;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public boolean isPickListPrinted() {
        return pickListPrinted;
    }

    public void setPickListPrinted(boolean pickListPrinted) {
        this.pickListPrinted = pickListPrinted;
    }

    public String getProcessingStockRoomCode() {
        return processingStockRoomCode;
    }

    public void setProcessingStockRoomCode(String processingStockRoomCode) {
        this.processingStockRoomCode = processingStockRoomCode;
    }

    public long getProcessingStockRoomManagedByBUID() {
        return processingStockRoomManagedByBUID;
    }

    public void setProcessingStockRoomManagedByBUID(long processingStockRoomManagedByBUID) {
        this.processingStockRoomManagedByBUID = processingStockRoomManagedByBUID;
    }

    public String getProcessingStockRoomName() {
        return processingStockRoomName;
    }

    public void setProcessingStockRoomName(String processingStockRoomName) {
        this.processingStockRoomName = processingStockRoomName;
    }

    public double getQuantityBeingPacked() {
        return quantityBeingPacked;
    }

    public void setQuantityBeingPacked(double quantityBeingPacked) {
        this.quantityBeingPacked = quantityBeingPacked;
    }

    public double getQuantityPacked() {
        return quantityPacked;
    }

    public void setQuantityPacked(double quantityPacked) {
        this.quantityPacked = quantityPacked;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getSalesEmployee1Name() {
        return salesEmployee1Name;
    }

    public void setSalesEmployee1Name(String salesEmployee1Name) {
        this.salesEmployee1Name = salesEmployee1Name;
    }

    public long getSalesEmployee1Number() {
        return salesEmployee1Number;
    }

    public void setSalesEmployee1Number(long salesEmployee1Number) {
        this.salesEmployee1Number = salesEmployee1Number;
    }

    public String getSalesEmployee2Name() {
        return salesEmployee2Name;
    }

    public void setSalesEmployee2Name(String salesEmployee2Name) {
        this.salesEmployee2Name = salesEmployee2Name;
    }

    public long getSalesEmployee2Number() {
        return salesEmployee2Number;
    }

    public void setSalesEmployee2Number(long salesEmployee2Number) {
        this.salesEmployee2Number = salesEmployee2Number;
    }

    public boolean isSalesWearers() {
        return salesWearers;
    }

    public void setSalesWearers(boolean salesWearers) {
        this.salesWearers = salesWearers;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public double getTotalNetAmount() {
        return totalNetAmount;
    }

    public void setTotalNetAmount(double totalNetAmount) {
        this.totalNetAmount = totalNetAmount;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public boolean isWorkOrderPicked() {
        return workOrderPicked;
    }

    public void setWorkOrderPicked(boolean workOrderPicked) {
        this.workOrderPicked = workOrderPicked;
    }

    public boolean isAnyNewInProgressPNLinked() {
        return anyNewInProgressPNLinked;
    }

    public void setAnyNewInProgressPNLinked(boolean anyNewInProgressPNLinked) {
        this.anyNewInProgressPNLinked = anyNewInProgressPNLinked;
    }

    public DTOCodeDesc getDTOCommunicationMethod() {
        return DTOCommunicationMethod;
    }

    public void setDTOCommunicationMethod(DTOCodeDesc DTOCommunicationMethod) {
        this.DTOCommunicationMethod = DTOCommunicationMethod;
    }

    public DTOCodeDesc getDTODeliveryTerms() {
        return DTODeliveryTerms;
    }

    public void setDTODeliveryTerms(DTOCodeDesc DTODeliveryTerms) {
        this.DTODeliveryTerms = DTODeliveryTerms;
    }

    public DTOCodeDesc getDTODepartment() {
        return DTODepartment;
    }

    public void setDTODepartment(DTOCodeDesc DTODepartment) {
        this.DTODepartment = DTODepartment;
    }

    public DTOCodeDesc getDTODrivingDay() {
        return DTODrivingDay;
    }

    public void setDTODrivingDay(DTOCodeDesc DTODrivingDay) {
        this.DTODrivingDay = DTODrivingDay;
    }

    public DTOCodeDesc getDTOReasonCode() {
        return DTOReasonCode;
    }

    public void setDTOReasonCode(DTOCodeDesc DTOReasonCode) {
        this.DTOReasonCode = DTOReasonCode;
    }

    public DTOCodeDesc getDTOShipmentType() {
        return DTOShipmentType;
    }

    public void setDTOShipmentType(DTOCodeDesc DTOShipmentType) {
        this.DTOShipmentType = DTOShipmentType;
    }

    public long getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(long quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    /**
     * Copies the dates, reference and remark shown in the sales notes table onto the work order.
     */
    public static void fillWoFromDto(DTOWorkOrderSalesNotesTable dto, WorkOrder wo) {
        // Reads each value from dto and hands it to the matching WorkOrder setter in this fixed
        // order. A null dto or wo throws NullPointerException on this first line before anything
        // is written. If a WorkOrder setter throws partway, the values already set stay applied.
        wo.setExpectedCompleteDate(dto.getExpectedCompleteDate());
        wo.setNeededDate(dto.getNeededDate());
        wo.setRequestDate(dto.getRequestDate());
        // Strings and dates pass through without null or empty checks, so a blank remark or an
        // absent date on the row is handed to the WorkOrder setter as it is.
        wo.setReferenceNumber(dto.getReferenceNumber());
        // Only these five values are written; status, amounts, flags and lookups on the row are
        // left out, so changes to them on the DTO never reach the WorkOrder through this method.
        wo.setRemark(dto.getRemark());
    }
}
