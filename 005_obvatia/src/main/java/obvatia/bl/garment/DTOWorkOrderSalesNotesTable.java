package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;

public class DTOWorkOrderSalesNotesTable implements Serializable {

    private String activePickListNumbers;
    private int availability;
    private Timestamp availabilityTimestamp;
    private boolean blocked;
    private long businessUnitID;
    private Date completionDate;
    private String contactPersonName;
    private int contactPersonNumber;
    private String createdBy;
    private Timestamp creationTimestamp;
    private long creationUserID;
    private long creditWorkOrderNumber;
    private String customerCurrencyCode;
    private int customerCurrencyDecimals;
    private long customerID;
    private String customerName;
    private long customerNumber;
    private DTOCodeDesc DTODistributionPoint;
    private DTOOrderPriority DTOOrderPriority;
    private DTOCodeDesc DTOWorkOrderReferenceNumber;
    private String debtorName;
    private long debtorNumber;
    private long deliverFrom;
    private boolean directInvoice;
    private double directSalesHandlingCharge;
    private double directSalesHandlingChargePerc;
    private boolean driverSales;
    private Date entryDate;
    private Date expectedCompleteDate;
    private String historyPickListNumbers;
    private long ID;
    private long invoiceBusinessUnitID;
    private long invoiceHeaderNumber;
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
    private double quantityBeingPacked;
    private double quantityPacked;
    private String referenceNumber;
    private String remark;
    private Date requestDate;
    private long routeID;
    private int routeNumber;
    private String salesEmployee1Name;
    private long salesEmployee1Number;
    private String salesEmployee2Name;
    private long salesEmployee2Number;
    private boolean salesWearers;
    private String statusCode;
    private long systemUserID;
    private Timestamp timestamp;
    private double totalNetAmount;
    private long workOrderNumber;
    private boolean workOrderPicked;

    public void setActivePickListNumbers(String activePickListNumbers) {
        this.activePickListNumbers = activePickListNumbers;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public void setContactPersonNumber(int contactPersonNumber) {
        this.contactPersonNumber = contactPersonNumber;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public void setCreditWorkOrderNumber(long creditWorkOrderNumber) {
        this.creditWorkOrderNumber = creditWorkOrderNumber;
    }

    public void setCustomerCurrencyCode(String customerCurrencyCode) {
        this.customerCurrencyCode = customerCurrencyCode;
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

    public void setDTODistributionPoint(DTOCodeDesc DTODistributionPoint) {
        this.DTODistributionPoint = DTODistributionPoint;
    }

    public DTOOrderPriority getDTOOrderPriority() {
        return DTOOrderPriority;
    }

    public void setDTOOrderPriority(DTOOrderPriority DTOOrderPriority) {
        this.DTOOrderPriority = DTOOrderPriority;
    }

    public DTOCodeDesc getDTOWorkOrderReferenceNumber() {
        return DTOWorkOrderReferenceNumber;
    }

    public void setDTOWorkOrderReferenceNumber(DTOCodeDesc DTOWorkOrderReferenceNumber) {
        this.DTOWorkOrderReferenceNumber = DTOWorkOrderReferenceNumber;
    }

    public void setDebtorName(String debtorName) {
        this.debtorName = debtorName;
    }

    public void setDebtorNumber(long debtorNumber) {
        this.debtorNumber = debtorNumber;
    }

    public void setDeliverFrom(long deliverFrom) {
        this.deliverFrom = deliverFrom;
    }

    public void setDirectInvoice(boolean directInvoice) {
        this.directInvoice = directInvoice;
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

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public void setExpectedCompleteDate(Date expectedCompleteDate) {
        this.expectedCompleteDate = expectedCompleteDate;
    }

    public void setHistoryPickListNumbers(String historyPickListNumbers) {
        this.historyPickListNumbers = historyPickListNumbers;
    }

    public long getID() {
        return ID;
    }

    public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
        this.invoiceBusinessUnitID = invoiceBusinessUnitID;
    }

    public void setInvoiceHeaderNumber(long invoiceHeaderNumber) {
        this.invoiceHeaderNumber = invoiceHeaderNumber;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setMountingOrderNumber(long mountingOrderNumber) {
        this.mountingOrderNumber = mountingOrderNumber;
    }

    public void setMountingOrderSales(boolean mountingOrderSales) {
        this.mountingOrderSales = mountingOrderSales;
    }

    public void setNeededDate(Date neededDate) {
        this.neededDate = neededDate;
    }

    public void setOffer(boolean offer) {
        this.offer = offer;
    }

    public void setOpportunity(String opportunity) {
        this.opportunity = opportunity;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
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

    public void setProcessingStockRoomManagedByBUID(long processingStockRoomManagedByBUID) {
        this.processingStockRoomManagedByBUID = processingStockRoomManagedByBUID;
    }

    public String getProcessingStockRoomName() {
        return processingStockRoomName;
    }

    public void setProcessingStockRoomName(String processingStockRoomName) {
        this.processingStockRoomName = processingStockRoomName;
    }

    public void setQuantityBeingPacked(double quantityBeingPacked) {
        this.quantityBeingPacked = quantityBeingPacked;
    }

    public void setQuantityPacked(double quantityPacked) {
        this.quantityPacked = quantityPacked;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setSalesEmployee1Name(String salesEmployee1Name) {
        this.salesEmployee1Name = salesEmployee1Name;
    }

    public void setSalesEmployee1Number(long salesEmployee1Number) {
        this.salesEmployee1Number = salesEmployee1Number;
    }

    public void setSalesEmployee2Name(String salesEmployee2Name) {
        this.salesEmployee2Name = salesEmployee2Name;
    }

    public void setSalesEmployee2Number(long salesEmployee2Number) {
        this.salesEmployee2Number = salesEmployee2Number;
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

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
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

    public void setWorkOrderPicked(boolean workOrderPicked) {
        this.workOrderPicked = workOrderPicked;
    }
}
