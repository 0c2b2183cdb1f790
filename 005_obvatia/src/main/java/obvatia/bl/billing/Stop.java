/*
 * Holds one stop as a bean: times, customer and delivery point, contact, invoice headers, linked
 * stops, reason codes, route references, status codes, counters and money totals. Nothing is
 * derived here. Every count and total is a stored value set from outside. fillDefaultValues, run
 * by both constructors, sets strings to empty text, numbers to 0 and references to null. The
 * nested MyStopComparator holds the only logic and orders stops by stopNumber.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.delivery.DTORoute;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.Comparator;
import java.util.List;

public class Stop extends PersistentObject {
    /**
     * arrivalTime and departureTime are java.sql.Time values; both start null, and nothing here
     * compares them.
     */
    private Time arrivalTime;
    private ContactPerson contactPerson;
    private String containerNumber;
    /**
     * Stored, not counted: no method here recomputes it from invoiceHeaders, so it holds whatever
     * the caller last set.
     */
    private int countPendingInvoiceLineTransactions;
    private Customer customer;
    /**
     * An int, unlike the double money fields, so it cannot hold fractional amounts.
     */
    private int deliveryFee;
    private DeliveryPoint deliveryPoint;
    private Time departureTime;
    private String divisionDesc;
    private int emailStatusCNTUsageRpt;
    /**
     * Kept apart from contactPerson; setting one leaves the other unchanged.
     */
    private boolean hasContact;
    private String houseNav;
    /**
     * A java.sql.Date that is null until set, like soilCountStartDate.
     */
    private Date inscanStartDate;
    /**
     * Null by default rather than an empty list; the getter returns the stored list itself.
     */
    private List<InvoiceHeader> invoiceHeaders;
    /**
     * A DTORoute from the dto package held inside this business object; null by default.
     */
    private DTORoute manualRouteSelectedInRouteCheckInForUndeliveredStop;
    /**
     * moveOutStop and moveToStop reference other Stop objects; both default to null, and no check
     * here ties them to this stop.
     */
    private Stop moveOutStop;
    private Stop moveToStop;
    private int noOfFullCreditTransactions;
    private int noOfInvoices;
    /**
     * A second ReasonCode, separate from reasonCode; each is set and read on its own.
     */
    private ReasonCode noScanReasonCode;
    /**
     * Separate from the id given to the constructor; it defaults to 0, not -1.
     */
    private long originalID;
    /**
     * COD and charge amounts come in matching pairs for prebilled, total and total undelivered;
     * all six are doubles reset to 0.
     */
    private double prebilledAmountCOD;
    private double prebilledAmountCharge;
    private ReasonCode reasonCode;
    private RouteControl routeControl;
    private String routeListInstructions;
    /**
     * routeStop and routeStopCode are stored independently, so setting the object does not update
     * the code.
     */
    private RouteStop routeStop;
    private String routeStopCode;
    private boolean satisfacSurvey;
    /**
     * The status and type codes here are plain ints defaulting to 0; this class defines no
     * constants for their values.
     */
    private int scrutinyStatus;
    private int services;
    private Date soilCountStartDate;
    private int sortingStatusBag;
    private int status;
    /**
     * The key MyStopComparator sorts by. It defaults to 0, so stops that were never given a number
     * sort together.
     */
    private int stopNumber;
    private int stopType;
    private String streetNav;
    private double totalAmountCOD;
    private double totalAmountCharge;
    private double totalAmountUndeliveredCOD;
    private double totalAmountUndeliveredCharge;
    /**
     * Minus and plus adjustments are kept as two separate totals instead of one signed sum.
     */
    private double totalMinusAdjustments;
    private double totalPlusAdjustments;
    /**
     * travelMinutes and visitMinutes are whole numbers defaulting to 0.
     */
    private int travelMinutes;
    private int unloadingStatus;
    private int visitMinutes;
    /**
     * cashCollected and lossAndRuinAmnt are doubles defaulting to 0, stored apart from the COD and
     * charge totals.
     */
    private double cashCollected;
    private double lossAndRuinAmnt;
    /**
     * noOfOrderTransactions and noOfTransactionsForApproval are stored counts like the others;
     * nothing here recomputes them.
     */
    private int noOfOrderTransactions;
    private int noOfTransactionsForApproval;

    /**
     * Passes -1 as the id so both constructors run fillDefaultValues.
     */
    public Stop() {
        this(-1);
    }

    public Stop(long id) {
        super(id);
        fillDefaultValues();
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    public int getCountPendingInvoiceLineTransactions() {
        return countPendingInvoiceLineTransactions;
    }

    public void setCountPendingInvoiceLineTransactions(int countPendingInvoiceLineTransactions) {
        this.countPendingInvoiceLineTransactions = countPendingInvoiceLineTransactions;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(int deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public String getDivisionDesc() {
        return divisionDesc;
    }

    public void setDivisionDesc(String divisionDesc) {
        this.divisionDesc = divisionDesc;
    }

    public int getEmailStatusCNTUsageRpt() {
        return emailStatusCNTUsageRpt;
    }

    public void setEmailStatusCNTUsageRpt(int emailStatusCNTUsageRpt) {
        this.emailStatusCNTUsageRpt = emailStatusCNTUsageRpt;
    }

    public boolean isHasContact() {
        return hasContact;
    }

    public void setHasContact(boolean hasContact) {
        this.hasContact = hasContact;
    }

    public String getHouseNav() {
        return houseNav;
    }

    public void setHouseNav(String houseNav) {
        this.houseNav = houseNav;
    }

    public Date getInscanStartDate() {
        return inscanStartDate;
    }

    public void setInscanStartDate(Date inscanStartDate) {
        this.inscanStartDate = inscanStartDate;
    }

    public List<InvoiceHeader> getInvoiceHeaders() {
        return invoiceHeaders;
    }

    public void setInvoiceHeaders(List<InvoiceHeader> invoiceHeaders) {
        this.invoiceHeaders = invoiceHeaders;
    }

    public DTORoute getManualRouteSelectedInRouteCheckInForUndeliveredStop() {
        return manualRouteSelectedInRouteCheckInForUndeliveredStop;
    }

    public void setManualRouteSelectedInRouteCheckInForUndeliveredStop(DTORoute manualRouteSelectedInRouteCheckInForUndeliveredStop) {
        this.manualRouteSelectedInRouteCheckInForUndeliveredStop = manualRouteSelectedInRouteCheckInForUndeliveredStop;
    }

    /**
     * Returns the linked Stop itself, so changes to it are seen by every holder of that reference.
     */
    public Stop getMoveOutStop() {
        return moveOutStop;
    }

    public void setMoveOutStop(Stop moveOutStop) {
        this.moveOutStop = moveOutStop;
    }

    public Stop getMoveToStop() {
        return moveToStop;
    }

    public void setMoveToStop(Stop moveToStop) {
        this.moveToStop = moveToStop;
    }

    public int getNoOfFullCreditTransactions() {
        return noOfFullCreditTransactions;
    }

    public void setNoOfFullCreditTransactions(int noOfFullCreditTransactions) {
        this.noOfFullCreditTransactions = noOfFullCreditTransactions;
    }

    public int getNoOfInvoices() {
        return noOfInvoices;
    }

    public void setNoOfInvoices(int noOfInvoices) {
        this.noOfInvoices = noOfInvoices;
    }

    public ReasonCode getNoScanReasonCode() {
        return noScanReasonCode;
    }

    public void setNoScanReasonCode(ReasonCode noScanReasonCode) {
        this.noScanReasonCode = noScanReasonCode;
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public double getPrebilledAmountCOD() {
        return prebilledAmountCOD;
    }

    public void setPrebilledAmountCOD(double prebilledAmountCOD) {
        this.prebilledAmountCOD = prebilledAmountCOD;
    }

    public double getPrebilledAmountCharge() {
        return prebilledAmountCharge;
    }

    public void setPrebilledAmountCharge(double prebilledAmountCharge) {
        this.prebilledAmountCharge = prebilledAmountCharge;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public String getRouteListInstructions() {
        return routeListInstructions;
    }

    public void setRouteListInstructions(String routeListInstructions) {
        this.routeListInstructions = routeListInstructions;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public String getRouteStopCode() {
        return routeStopCode;
    }

    public void setRouteStopCode(String routeStopCode) {
        this.routeStopCode = routeStopCode;
    }

    /**
     * Named get rather than is; both are valid bean getters for a primitive boolean.
     */
    public boolean getSatisfacSurvey() {
        return satisfacSurvey;
    }

    public void setSatisfacSurvey(boolean satisfacSurvey) {
        this.satisfacSurvey = satisfacSurvey;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getServices() {
        return services;
    }

    public void setServices(int services) {
        this.services = services;
    }

    public Date getSoilCountStartDate() {
        return soilCountStartDate;
    }

    public void setSoilCountStartDate(Date soilCountStartDate) {
        this.soilCountStartDate = soilCountStartDate;
    }

    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public String getStreetNav() {
        return streetNav;
    }

    public void setStreetNav(String streetNav) {
        this.streetNav = streetNav;
    }

    public double getTotalAmountCOD() {
        return totalAmountCOD;
    }

    public void setTotalAmountCOD(double totalAmountCOD) {
        this.totalAmountCOD = totalAmountCOD;
    }

    public double getTotalAmountCharge() {
        return totalAmountCharge;
    }

    public void setTotalAmountCharge(double totalAmountCharge) {
        this.totalAmountCharge = totalAmountCharge;
    }

    public double getTotalAmountUndeliveredCOD() {
        return totalAmountUndeliveredCOD;
    }

    public void setTotalAmountUndeliveredCOD(double totalAmountUndeliveredCOD) {
        this.totalAmountUndeliveredCOD = totalAmountUndeliveredCOD;
    }

    public double getTotalAmountUndeliveredCharge() {
        return totalAmountUndeliveredCharge;
    }

    public void setTotalAmountUndeliveredCharge(double totalAmountUndeliveredCharge) {
        this.totalAmountUndeliveredCharge = totalAmountUndeliveredCharge;
    }

    public double getTotalMinusAdjustments() {
        return totalMinusAdjustments;
    }

    public void setTotalMinusAdjustments(double totalMinusAdjustments) {
        this.totalMinusAdjustments = totalMinusAdjustments;
    }

    public double getTotalPlusAdjustments() {
        return totalPlusAdjustments;
    }

    public void setTotalPlusAdjustments(double totalPlusAdjustments) {
        this.totalPlusAdjustments = totalPlusAdjustments;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    public int getVisitMinutes() {
        return visitMinutes;
    }

    public void setVisitMinutes(int visitMinutes) {
        this.visitMinutes = visitMinutes;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
    }

    public int getNoOfOrderTransactions() {
        return noOfOrderTransactions;
    }

    public void setNoOfOrderTransactions(int noOfOrderTransactions) {
        this.noOfOrderTransactions = noOfOrderTransactions;
    }

    public int getNoOfTransactionsForApproval() {
        return noOfTransactionsForApproval;
    }

    public void setNoOfTransactionsForApproval(int noOfTransactionsForApproval) {
        this.noOfTransactionsForApproval = noOfTransactionsForApproval;
    }

    /**
     * Does not call super.fillDefaultValues, so inherited fields are not reset here. Strings
     * become empty text and can be tested with isEmpty, while object fields need null checks.
     */
    public void fillDefaultValues() {
        arrivalTime = null;
        contactPerson = null;
        containerNumber = "";
        countPendingInvoiceLineTransactions = 0;
        customer = null;
        deliveryFee = 0;
        deliveryPoint = null;
        departureTime = null;
        divisionDesc = "";
        emailStatusCNTUsageRpt = 0;
        hasContact = false;
        houseNav = "";
        inscanStartDate = null;
        invoiceHeaders = null;
        manualRouteSelectedInRouteCheckInForUndeliveredStop = null;
        moveOutStop = null;
        moveToStop = null;
        noOfFullCreditTransactions = 0;
        noOfInvoices = 0;
        noScanReasonCode = null;
        originalID = 0;
        prebilledAmountCOD = 0;
        prebilledAmountCharge = 0;
        reasonCode = null;
        routeControl = null;
        routeListInstructions = "";
        routeStop = null;
        routeStopCode = "";
        satisfacSurvey = false;
        scrutinyStatus = 0;
        services = 0;
        soilCountStartDate = null;
        sortingStatusBag = 0;
        status = 0;
        stopNumber = 0;
        stopType = 0;
        streetNav = "";
        totalAmountCOD = 0;
        totalAmountCharge = 0;
        totalAmountUndeliveredCOD = 0;
        totalAmountUndeliveredCharge = 0;
        totalMinusAdjustments = 0;
        totalPlusAdjustments = 0;
        travelMinutes = 0;
        unloadingStatus = 0;
        visitMinutes = 0;
        cashCollected = 0;
        lossAndRuinAmnt = 0;
        noOfOrderTransactions = 0;
        noOfTransactionsForApproval = 0;
    }

    /**
     * Orders stops by stop number.
     */
    public static class MyStopComparator implements Comparator<Stop>, Serializable {
        /**
         * Declared because the comparator is Serializable, so a sorted collection built with it
         * can be serialized along with it.
         */
        private static final long serialVersionUID = 1L;

        public int compare(Stop s1, Stop s2) {
            // Integer.compare gives a negative value, 0 or a positive value without the overflow
            // that subtracting two ints could cause. Stop 3 against stop 7 gives a negative value,
            // and equal numbers give 0, so a stable sort keeps their prior order. A null stop
            // throws NullPointerException.
            return Integer.compare(s1.getStopNumber(), s2.getStopNumber());
        }
    }
}
