/*
 * Holds the state of one route run as a large mutable persistent record: the route, plant, driver
 * and truck, driving and return dates, mileage and expenses, progress counters and status codes
 * for bags, stops and transactions, and cash, charge and COD totals. Almost every member is a
 * direct getter or setter with no checks and no derived values. Only two methods do real work:
 * setDTORoute builds a route summary from its parts, and hasSalesNote looks a customer id up in a
 * list. Construction runs fillDefaultValues, which resets each field and creates fresh empty lists
 * for customer links and sales-note customers.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.plant.DTOEmployee;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * None of the setters validate their argument or update any other field, so related values such as
 * driver, dtoDriver and truckcode can disagree unless callers set them together.
 */
public class RouteControl extends PersistentObject {
    /**
     * Every flag is false after the reset, and only a caller's setter call changes one afterwards.
     */
    private boolean activeStockCompleted;
    /**
     * The bulk put-up data is four independent fields. Nothing orders the first timestamp before
     * the last, or ties the completed flag to either timestamp being set.
     */
    private Timestamp bulkPutUpFirstTimestamp;
    private Timestamp bulkPutUpLastTimestamp;
    private boolean bulkPutUpRouteCompleted;
    /**
     * A user id kept as a raw number, 0 after the reset; it is not resolved to a user object here.
     */
    private long bulkPutUpUserID;
    /**
     * Summary forms of the driver and truck, kept apart from the full Employee and Truck objects
     * below and from truckcode. Each is set on its own, and the reset clears all of them.
     */
    private DTOEmployee dtoDriver;
    private DTOCodeDesc dtoTruck;
    private boolean deliveryNotesPrinted;
    /**
     * Stored next to dnNotAssignedInteger further down. The two are separate fields, so setting
     * the boolean does not change the int, or the reverse.
     */
    private boolean dnNotAssigned;
    private Employee driver;
    /**
     * Kept apart from originalDrivingDate. Neither setter writes the other, so the two hold
     * different dates only when callers set them differently.
     */
    private Date drivingDate;
    private int emailStatusCNTUsageRPT;
    /**
     * Start and end readings are stored separately and no distance is derived; for a start of
     * 12040.5 and an end of 12187.0, a caller computes the 146.5 itself.
     */
    private double endMileage;
    /**
     * Six expense amounts with no stored total. Food 12.50 plus fuel 60.00 plus tolls 4.75, with
     * the rest at 0, sums to 77.25 only when a caller adds them up.
     */
    private double expensefood;
    private double expensefuel;
    private double expenselodging;
    private double expenseparking;
    private double expenserepair;
    private double expensetolls;
    private Date exportDate;
    private int flagForRAError;
    /**
     * Status codes like this one are plain ints with no named values in this class, and each is 0
     * after the reset.
     */
    private int invoicesGenStatus;
    private boolean keepInProgressStatus;
    /**
     * One of three String fields that the reset sets to an empty string instead of null, along
     * with safetyRemarks and truckcode. The other reference fields reset to null, or, for the two
     * lists, to new empty lists.
     */
    private String loadingDock;
    /**
     * The lock timestamp and workstation id are only stored here; this class takes no lock and
     * does not compare either value.
     */
    private Timestamp lockTimestamp;
    private long lockWorkstationID;
    private double lossAndRuinAmnt;
    private boolean mainRoute;
    /**
     * Pending counters are stored independently. totalPending is not computed from
     * modifyQuantityPending, newProductsPending, quitProductsPending, stopChangesPending or
     * tempStopsPending, so any sum a caller relies on must be kept in step by that caller.
     */
    private int modifyQuantityPending;
    private int newProductsPending;
    /**
     * Bag counters are independent ints. Nothing checks that processed or sorted counts stay
     * within the received or generated counts, so 10 received and 12 sorted is accepted.
     */
    private int noOfBagsGenerated;
    private int noOfBagsProcessed;
    private int noOfBagsReceived;
    private int noOfBagsSorted;
    private int noOfBagsToBeReturned;
    private int noOfBagsToBeReturnedSorted;
    /**
     * A count stored as given; this class neither increments nor decrements it.
     */
    private int noOfConnectedUsers;
    /**
     * Transaction counters are plain ints; noOfTotalTransactions is not derived from the rejected,
     * approval, order or adjustment counts.
     */
    private int noOfInvoiceLineAdjTransactions;
    private int noOfOrderTransactions;
    /**
     * Held as a long, unlike the neighbouring int counters, so it can go past Integer.MAX_VALUE.
     */
    private long noOfProcessedPn;
    private int noOfRejectedTransactions;
    private int noOfTotalTransactions;
    private int noOfTransactionsForApproval;
    /**
     * Undelivered and in-progress stop counts are not derived from numberOfStops; for 30 stops
     * with 4 undelivered, a caller computes the 26 delivered stops itself.
     */
    private int noOfUndeliveredStops;
    private long numberOfContainers;
    private int numberOfStops;
    private int optimizingStatus;
    private Date originalDrivingDate;
    private double overageAmount;
    /**
     * Packing day and deadline are separate values, a Day reference and a java.sql.Time of day,
     * and both are null after the reset.
     */
    private Day packingDay;
    private Time packingDeadline;
    private int packingNoteGeneration;
    private int packingstatus;
    private double paidInAdvanceUsed;
    private Plant plant;
    private int pocketPCStatus;
    private int quitProductsPending;
    private int raandroidversion;
    /**
     * Stored separately from the driver link; setting a driver does not change this flag.
     */
    private boolean reliefDriver;
    /**
     * The return moment is kept three ways, as a date, a time and a timestamp. Setting one does
     * not update the others, so they can disagree unless they are set together.
     */
    private Date returnDate;
    private int returnStatus;
    private Time returnTime;
    private Timestamp returnTimestamp;
    private Route route;
    /**
     * Three extra-info objects, each null after the reset, so callers must check for null before
     * reading through them.
     */
    private RouteControlExtraInfo routeControlExtraInfo;
    private RouteControlRADownload routeControlRADownload;
    private RouteExtraInfo routeExtraInfo;
    private boolean routeListPrinted;
    private boolean routeSettlementPrinted;
    private String safetyRemarks;
    private int scrutinyStatus;
    private int settlementOrigin;
    private int settlementstatus;
    private boolean soilTicketPrinted;
    private int soilcountstatus;
    private int sortingStatus;
    private int sortingStatusBag;
    private double startMileage;
    /**
     * Like the return values, the start time and the start timestamp are separate fields that are
     * not kept in step.
     */
    private Time startTime;
    private Timestamp startTimestamp;
    private int stopChangesPending;
    private int stopsInProgress;
    private int straightEvenReturnStatus;
    private int tempStopsPending;
    /**
     * Cash, charge and COD totals are doubles, so decimal amounts are approximate. Adding 0.1 and
     * 0.2 gives 0.30000000000000004, so callers that compare totals should round first.
     */
    private double totalCashCollected;
    private double totalChargeCollections;
    private double totalChargeMinusAdj;
    private double totalChargePayThisAmnt;
    private double totalChargePlusAdj;
    private double totalChargePreBilled;
    private double totalChargeUndelivered;
    private double totalCodDelayed;
    private double totalCodMinusAdj;
    private double totalCodPayThisAmnt;
    private double totalCodPlusAdj;
    private double totalCodPreBilled;
    private double totalCodUndelivered;
    private int totalPending;
    private Truck truck;
    private boolean truckReloadCalculated;
    private String truckcode;
    private int unloadingStatus;
    private double voucherAmount;
    private ARBalance arBalance;
    /**
     * Created as an empty list by the reset and reachable only through getCustomerIDList, which
     * has no setter, so it is never null after construction.
     */
    private List<CustomerLink> customerIDList;
    private DTONumber dtoPlant;
    /**
     * Filled only by setDTORoute, which replaces it with a new object on each call; it is null
     * until then.
     */
    private DTORoute dtoRoute;
    private int dnNotAssignedInteger;
    /**
     * Further bag counters that are not derived from the earlier ones; for instance,
     * noOfBagsToSort is not computed as received minus sorted.
     */
    private int noOfBagsNotProcessed;
    private int noOfBagsToBeReturnedToSort;
    private int noOfBagsToSort;
    /**
     * A double progress value kept apart from the int percentage field below; neither is computed
     * from the other or from the counters.
     */
    private double progressionPercentage;
    /**
     * Null after the reset, unlike the two lists that start empty, so getRouteAssistantTransaction
     * may return null.
     */
    private List<RouteAssistantTransaction> routeAssistantTransaction;
    /**
     * Customer ids are stored as boxed Longs. hasSalesNote searches this list by value, and the
     * list has a setter but no getter.
     */
    private List<Long> salesNoteCustomerList;
    private boolean shouldGenerateSoilTickets;
    /**
     * A whole-number percentage; values outside 0 to 100 are accepted, because the setter does not
     * check them.
     */
    private int percentage;
    private boolean hasOnlyPickStops;
    /**
     * Invoice sums are a second set of amounts beside the total fields above; this class neither
     * compares the two sets nor copies one into the other.
     */
    private double sumInvoicesCODPayThisAmnt;
    private double sumInvoicesChargePayThisAmnt;
    private double sumInvoicesTotalCODDelayed;
    private double sumInvoicesTotalCODMinusAdj;
    private double sumInvoicesTotalCODPlusAdj;
    private double sumInvoicesTotalCODUndelivered;
    private double sumInvoicesTotalChargeCollections;
    private double sumInvoicesTotalChargeMinusAdj;
    private double sumInvoicesTotalChargePlusAdj;
    private double sumInvoicesTotalChargeUndelivered;

    /**
     * The no-argument constructor gives a new record the id -1 and then resets it like any other.
     */
    public RouteControl() {
        this(-1);
    }

    /**
     * Runs the full reset after the superclass constructor, so every field holds its default
     * before the first setter call.
     */
    public RouteControl(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isActiveStockCompleted() {
        return activeStockCompleted;
    }

    public void setActiveStockCompleted(boolean activeStockCompleted) {
        this.activeStockCompleted = activeStockCompleted;
    }

    /**
     * Timestamps are returned as the stored objects. java.sql.Timestamp is mutable, so changing
     * one through setTime or setNanos changes this record.
     */
    public Timestamp getBulkPutUpFirstTimestamp() {
        return bulkPutUpFirstTimestamp;
    }

    public void setBulkPutUpFirstTimestamp(Timestamp bulkPutUpFirstTimestamp) {
        this.bulkPutUpFirstTimestamp = bulkPutUpFirstTimestamp;
    }

    public Timestamp getBulkPutUpLastTimestamp() {
        return bulkPutUpLastTimestamp;
    }

    public void setBulkPutUpLastTimestamp(Timestamp bulkPutUpLastTimestamp) {
        this.bulkPutUpLastTimestamp = bulkPutUpLastTimestamp;
    }

    public boolean isBulkPutUpRouteCompleted() {
        return bulkPutUpRouteCompleted;
    }

    public void setBulkPutUpRouteCompleted(boolean bulkPutUpRouteCompleted) {
        this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
    }

    public long getBulkPutUpUserID() {
        return bulkPutUpUserID;
    }

    public void setBulkPutUpUserID(long bulkPutUpUserID) {
        this.bulkPutUpUserID = bulkPutUpUserID;
    }

    public DTOEmployee getDTODriver() {
        return dtoDriver;
    }

    /**
     * Replaces the summary only; the Employee in driver is left unchanged.
     */
    public void setDTODriver(DTOEmployee dtoDriver) {
        this.dtoDriver = dtoDriver;
    }

    public DTOCodeDesc getDTOTruck() {
        return dtoTruck;
    }

    public void setDTOTruck(DTOCodeDesc dtoTruck) {
        this.dtoTruck = dtoTruck;
    }

    public boolean isDeliveryNotesPrinted() {
        return deliveryNotesPrinted;
    }

    public void setDeliveryNotesPrinted(boolean deliveryNotesPrinted) {
        this.deliveryNotesPrinted = deliveryNotesPrinted;
    }

    public boolean isDnNotAssigned() {
        return dnNotAssigned;
    }

    public void setDnNotAssigned(boolean dnNotAssigned) {
        this.dnNotAssigned = dnNotAssigned;
    }

    public Employee getDriver() {
        return driver;
    }

    /**
     * Replaces the Employee only; dtoDriver keeps its earlier value.
     */
    public void setDriver(Employee driver) {
        this.driver = driver;
    }

    /**
     * Returns the stored Date object itself. java.sql.Date is mutable, so a caller that calls
     * setTime on it changes this record's driving date too.
     */
    public Date getDrivingDate() {
        return drivingDate;
    }

    /**
     * Keeps the caller's Date object, not a copy, so later changes the caller makes to it show up
     * here.
     */
    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getEmailStatusCNTUsageRPT() {
        return emailStatusCNTUsageRPT;
    }

    public void setEmailStatusCNTUsageRPT(int emailStatusCNTUsageRPT) {
        this.emailStatusCNTUsageRPT = emailStatusCNTUsageRPT;
    }

    public double getEndMileage() {
        return endMileage;
    }

    /**
     * Stored as given; it is not checked against startMileage, so an end reading below the start
     * is kept.
     */
    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public double getExpensefood() {
        return expensefood;
    }

    public void setExpensefood(double expensefood) {
        this.expensefood = expensefood;
    }

    public double getExpensefuel() {
        return expensefuel;
    }

    public void setExpensefuel(double expensefuel) {
        this.expensefuel = expensefuel;
    }

    public double getExpenselodging() {
        return expenselodging;
    }

    public void setExpenselodging(double expenselodging) {
        this.expenselodging = expenselodging;
    }

    public double getExpenseparking() {
        return expenseparking;
    }

    public void setExpenseparking(double expenseparking) {
        this.expenseparking = expenseparking;
    }

    public double getExpenserepair() {
        return expenserepair;
    }

    public void setExpenserepair(double expenserepair) {
        this.expenserepair = expenserepair;
    }

    public double getExpensetolls() {
        return expensetolls;
    }

    public void setExpensetolls(double expensetolls) {
        this.expensetolls = expensetolls;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public int getFlagForRAError() {
        return flagForRAError;
    }

    public void setFlagForRAError(int flagForRAError) {
        this.flagForRAError = flagForRAError;
    }

    public int getInvoicesGenStatus() {
        return invoicesGenStatus;
    }

    public void setInvoicesGenStatus(int invoicesGenStatus) {
        this.invoicesGenStatus = invoicesGenStatus;
    }

    /**
     * Some boolean getters use a get prefix: this one, getMainRoute, getShouldGenerateSoilTickets
     * and getHasOnlyPickStops. Most others use is, so callers must use the names as written.
     */
    public boolean getKeepInProgressStatus() {
        return keepInProgressStatus;
    }

    public void setKeepInProgressStatus(boolean keepInProgressStatus) {
        this.keepInProgressStatus = keepInProgressStatus;
    }

    public String getLoadingDock() {
        return loadingDock;
    }

    public void setLoadingDock(String loadingDock) {
        this.loadingDock = loadingDock;
    }

    public Timestamp getLockTimestamp() {
        return lockTimestamp;
    }

    public void setLockTimestamp(Timestamp lockTimestamp) {
        this.lockTimestamp = lockTimestamp;
    }

    public long getLockWorkstationID() {
        return lockWorkstationID;
    }

    public void setLockWorkstationID(long lockWorkstationID) {
        this.lockWorkstationID = lockWorkstationID;
    }

    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
    }

    public boolean getMainRoute() {
        return mainRoute;
    }

    public void setMainRoute(boolean mainRoute) {
        this.mainRoute = mainRoute;
    }

    public int getModifyQuantityPending() {
        return modifyQuantityPending;
    }

    public void setModifyQuantityPending(int modifyQuantityPending) {
        this.modifyQuantityPending = modifyQuantityPending;
    }

    public int getNewProductsPending() {
        return newProductsPending;
    }

    public void setNewProductsPending(int newProductsPending) {
        this.newProductsPending = newProductsPending;
    }

    public int getNoOfBagsGenerated() {
        return noOfBagsGenerated;
    }

    public void setNoOfBagsGenerated(int noOfBagsGenerated) {
        this.noOfBagsGenerated = noOfBagsGenerated;
    }

    public int getNoOfBagsProcessed() {
        return noOfBagsProcessed;
    }

    public void setNoOfBagsProcessed(int noOfBagsProcessed) {
        this.noOfBagsProcessed = noOfBagsProcessed;
    }

    public int getNoOfBagsReceived() {
        return noOfBagsReceived;
    }

    public void setNoOfBagsReceived(int noOfBagsReceived) {
        this.noOfBagsReceived = noOfBagsReceived;
    }

    public int getNoOfBagsSorted() {
        return noOfBagsSorted;
    }

    public void setNoOfBagsSorted(int noOfBagsSorted) {
        this.noOfBagsSorted = noOfBagsSorted;
    }

    public int getNoOfBagsToBeReturned() {
        return noOfBagsToBeReturned;
    }

    public void setNoOfBagsToBeReturned(int noOfBagsToBeReturned) {
        this.noOfBagsToBeReturned = noOfBagsToBeReturned;
    }

    public int getNoOfBagsToBeReturnedSorted() {
        return noOfBagsToBeReturnedSorted;
    }

    public void setNoOfBagsToBeReturnedSorted(int noOfBagsToBeReturnedSorted) {
        this.noOfBagsToBeReturnedSorted = noOfBagsToBeReturnedSorted;
    }

    public int getNoOfConnectedUsers() {
        return noOfConnectedUsers;
    }

    public void setNoOfConnectedUsers(int noOfConnectedUsers) {
        this.noOfConnectedUsers = noOfConnectedUsers;
    }

    public int getNoOfInvoiceLineAdjTransactions() {
        return noOfInvoiceLineAdjTransactions;
    }

    public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions) {
        this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
    }

    public int getNoOfOrderTransactions() {
        return noOfOrderTransactions;
    }

    public void setNoOfOrderTransactions(int noOfOrderTransactions) {
        this.noOfOrderTransactions = noOfOrderTransactions;
    }

    public long getNoOfProcessedPn() {
        return noOfProcessedPn;
    }

    public void setNoOfProcessedPn(long noOfProcessedPn) {
        this.noOfProcessedPn = noOfProcessedPn;
    }

    public int getNoOfRejectedTransactions() {
        return noOfRejectedTransactions;
    }

    public void setNoOfRejectedTransactions(int noOfRejectedTransactions) {
        this.noOfRejectedTransactions = noOfRejectedTransactions;
    }

    public int getNoOfTotalTransactions() {
        return noOfTotalTransactions;
    }

    public void setNoOfTotalTransactions(int noOfTotalTransactions) {
        this.noOfTotalTransactions = noOfTotalTransactions;
    }

    public int getNoOfTransactionsForApproval() {
        return noOfTransactionsForApproval;
    }

    public void setNoOfTransactionsForApproval(int noOfTransactionsForApproval) {
        this.noOfTransactionsForApproval = noOfTransactionsForApproval;
    }

    public int getNoOfUndeliveredStops() {
        return noOfUndeliveredStops;
    }

    public void setNoOfUndeliveredStops(int noOfUndeliveredStops) {
        this.noOfUndeliveredStops = noOfUndeliveredStops;
    }

    public long getNumberOfContainers() {
        return numberOfContainers;
    }

    public void setNumberOfContainers(long numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }

    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    public int getOptimizingStatus() {
        return optimizingStatus;
    }

    public void setOptimizingStatus(int optimizingStatus) {
        this.optimizingStatus = optimizingStatus;
    }

    public Date getOriginalDrivingDate() {
        return originalDrivingDate;
    }

    public void setOriginalDrivingDate(Date originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public double getOverageAmount() {
        return overageAmount;
    }

    public void setOverageAmount(double overageAmount) {
        this.overageAmount = overageAmount;
    }

    public Day getPackingDay() {
        return packingDay;
    }

    public void setPackingDay(Day packingDay) {
        this.packingDay = packingDay;
    }

    public Time getPackingDeadline() {
        return packingDeadline;
    }

    public void setPackingDeadline(Time packingDeadline) {
        this.packingDeadline = packingDeadline;
    }

    public int getPackingNoteGeneration() {
        return packingNoteGeneration;
    }

    public void setPackingNoteGeneration(int packingNoteGeneration) {
        this.packingNoteGeneration = packingNoteGeneration;
    }

    public int getPackingstatus() {
        return packingstatus;
    }

    public void setPackingstatus(int packingstatus) {
        this.packingstatus = packingstatus;
    }

    public double getPaidInAdvanceUsed() {
        return paidInAdvanceUsed;
    }

    public void setPaidInAdvanceUsed(double paidInAdvanceUsed) {
        this.paidInAdvanceUsed = paidInAdvanceUsed;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public int getPocketPCStatus() {
        return pocketPCStatus;
    }

    public void setPocketPCStatus(int pocketPCStatus) {
        this.pocketPCStatus = pocketPCStatus;
    }

    public int getQuitProductsPending() {
        return quitProductsPending;
    }

    public void setQuitProductsPending(int quitProductsPending) {
        this.quitProductsPending = quitProductsPending;
    }

    public int getRaandroidversion() {
        return raandroidversion;
    }

    public void setRaandroidversion(int raandroidversion) {
        this.raandroidversion = raandroidversion;
    }

    public boolean isReliefDriver() {
        return reliefDriver;
    }

    public void setReliefDriver(boolean reliefDriver) {
        this.reliefDriver = reliefDriver;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(int returnStatus) {
        this.returnStatus = returnStatus;
    }

    public Time getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Time returnTime) {
        this.returnTime = returnTime;
    }

    public Timestamp getReturnTimestamp() {
        return returnTimestamp;
    }

    public void setReturnTimestamp(Timestamp returnTimestamp) {
        this.returnTimestamp = returnTimestamp;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Changes the route link only; the summary built by setDTORoute and routeExtraInfo are left as
     * they were.
     */
    public void setRoute(Route route) {
        this.route = route;
    }

    public RouteControlExtraInfo getRouteControlExtraInfo() {
        return routeControlExtraInfo;
    }

    public void setRouteControlExtraInfo(RouteControlExtraInfo routeControlExtraInfo) {
        this.routeControlExtraInfo = routeControlExtraInfo;
    }

    public RouteControlRADownload getRouteControlRADownload() {
        return routeControlRADownload;
    }

    public void setRouteControlRADownload(RouteControlRADownload routeControlRADownload) {
        this.routeControlRADownload = routeControlRADownload;
    }

    public RouteExtraInfo getRouteExtraInfo() {
        return routeExtraInfo;
    }

    public void setRouteExtraInfo(RouteExtraInfo routeExtraInfo) {
        this.routeExtraInfo = routeExtraInfo;
    }

    public boolean isRouteListPrinted() {
        return routeListPrinted;
    }

    public void setRouteListPrinted(boolean routeListPrinted) {
        this.routeListPrinted = routeListPrinted;
    }

    public boolean isRouteSettlementPrinted() {
        return routeSettlementPrinted;
    }

    public void setRouteSettlementPrinted(boolean routeSettlementPrinted) {
        this.routeSettlementPrinted = routeSettlementPrinted;
    }

    public String getSafetyRemarks() {
        return safetyRemarks;
    }

    public void setSafetyRemarks(String safetyRemarks) {
        this.safetyRemarks = safetyRemarks;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getSettlementOrigin() {
        return settlementOrigin;
    }

    public void setSettlementOrigin(int settlementOrigin) {
        this.settlementOrigin = settlementOrigin;
    }

    public int getSettlementstatus() {
        return settlementstatus;
    }

    public void setSettlementstatus(int settlementstatus) {
        this.settlementstatus = settlementstatus;
    }

    public boolean isSoilTicketPrinted() {
        return soilTicketPrinted;
    }

    public void setSoilTicketPrinted(boolean soilTicketPrinted) {
        this.soilTicketPrinted = soilTicketPrinted;
    }

    public int getSoilcountstatus() {
        return soilcountstatus;
    }

    public void setSoilcountstatus(int soilcountstatus) {
        this.soilcountstatus = soilcountstatus;
    }

    public int getSortingStatus() {
        return sortingStatus;
    }

    public void setSortingStatus(int sortingStatus) {
        this.sortingStatus = sortingStatus;
    }

    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getStopChangesPending() {
        return stopChangesPending;
    }

    public void setStopChangesPending(int stopChangesPending) {
        this.stopChangesPending = stopChangesPending;
    }

    public int getStopsInProgress() {
        return stopsInProgress;
    }

    public void setStopsInProgress(int stopsInProgress) {
        this.stopsInProgress = stopsInProgress;
    }

    public int getStraightEvenReturnStatus() {
        return straightEvenReturnStatus;
    }

    public void setStraightEvenReturnStatus(int straightEvenReturnStatus) {
        this.straightEvenReturnStatus = straightEvenReturnStatus;
    }

    public int getTempStopsPending() {
        return tempStopsPending;
    }

    public void setTempStopsPending(int tempStopsPending) {
        this.tempStopsPending = tempStopsPending;
    }

    public double getTotalCashCollected() {
        return totalCashCollected;
    }

    public void setTotalCashCollected(double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public double getTotalChargeCollections() {
        return totalChargeCollections;
    }

    public void setTotalChargeCollections(double totalChargeCollections) {
        this.totalChargeCollections = totalChargeCollections;
    }

    public double getTotalChargeMinusAdj() {
        return totalChargeMinusAdj;
    }

    public void setTotalChargeMinusAdj(double totalChargeMinusAdj) {
        this.totalChargeMinusAdj = totalChargeMinusAdj;
    }

    public double getTotalChargePayThisAmnt() {
        return totalChargePayThisAmnt;
    }

    public void setTotalChargePayThisAmnt(double totalChargePayThisAmnt) {
        this.totalChargePayThisAmnt = totalChargePayThisAmnt;
    }

    public double getTotalChargePlusAdj() {
        return totalChargePlusAdj;
    }

    public void setTotalChargePlusAdj(double totalChargePlusAdj) {
        this.totalChargePlusAdj = totalChargePlusAdj;
    }

    public double getTotalChargePreBilled() {
        return totalChargePreBilled;
    }

    public void setTotalChargePreBilled(double totalChargePreBilled) {
        this.totalChargePreBilled = totalChargePreBilled;
    }

    public double getTotalChargeUndelivered() {
        return totalChargeUndelivered;
    }

    public void setTotalChargeUndelivered(double totalChargeUndelivered) {
        this.totalChargeUndelivered = totalChargeUndelivered;
    }

    public double getTotalCodDelayed() {
        return totalCodDelayed;
    }

    public void setTotalCodDelayed(double totalCodDelayed) {
        this.totalCodDelayed = totalCodDelayed;
    }

    public double getTotalCodMinusAdj() {
        return totalCodMinusAdj;
    }

    public void setTotalCodMinusAdj(double totalCodMinusAdj) {
        this.totalCodMinusAdj = totalCodMinusAdj;
    }

    public double getTotalCodPayThisAmnt() {
        return totalCodPayThisAmnt;
    }

    public void setTotalCodPayThisAmnt(double totalCodPayThisAmnt) {
        this.totalCodPayThisAmnt = totalCodPayThisAmnt;
    }

    public double getTotalCodPlusAdj() {
        return totalCodPlusAdj;
    }

    public void setTotalCodPlusAdj(double totalCodPlusAdj) {
        this.totalCodPlusAdj = totalCodPlusAdj;
    }

    public double getTotalCodPreBilled() {
        return totalCodPreBilled;
    }

    public void setTotalCodPreBilled(double totalCodPreBilled) {
        this.totalCodPreBilled = totalCodPreBilled;
    }

    public double getTotalCodUndelivered() {
        return totalCodUndelivered;
    }

    public void setTotalCodUndelivered(double totalCodUndelivered) {
        this.totalCodUndelivered = totalCodUndelivered;
    }

    public int getTotalPending() {
        return totalPending;
    }

    public void setTotalPending(int totalPending) {
        this.totalPending = totalPending;
    }

    public Truck getTruck() {
        return truck;
    }

    /**
     * Changes the Truck link only; truckcode and dtoTruck keep their values.
     */
    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public boolean isTruckReloadCalculated() {
        return truckReloadCalculated;
    }

    public void setTruckReloadCalculated(boolean truckReloadCalculated) {
        this.truckReloadCalculated = truckReloadCalculated;
    }

    public String getTruckcode() {
        return truckcode;
    }

    public void setTruckcode(String truckcode) {
        this.truckcode = truckcode;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public ARBalance getARBalance() {
        return arBalance;
    }

    public void setARBalance(ARBalance arBalance) {
        this.arBalance = arBalance;
    }

    /**
     * Returns the stored list itself, not a copy, so callers add and remove entries on this
     * object's list directly. A later fillDefaultValues swaps in a new list, and earlier
     * references stop tracking the object.
     */
    public List<CustomerLink> getCustomerIDList() {
        return customerIDList;
    }

    public DTONumber getDTOPlant() {
        return dtoPlant;
    }

    /**
     * Returns whatever setDTORoute built last, or null if it has not been called since the last
     * reset.
     */
    public DTORoute getDTORoute() {
        return dtoRoute;
    }

    public int getDnNotAssignedInteger() {
        return dnNotAssignedInteger;
    }

    public void setDnNotAssignedInteger(int dnNotAssignedInteger) {
        this.dnNotAssignedInteger = dnNotAssignedInteger;
    }

    public int getNoOfBagsNotProcessed() {
        return noOfBagsNotProcessed;
    }

    public void setNoOfBagsNotProcessed(int noOfBagsNotProcessed) {
        this.noOfBagsNotProcessed = noOfBagsNotProcessed;
    }

    public int getNoOfBagsToBeReturnedToSort() {
        return noOfBagsToBeReturnedToSort;
    }

    public void setNoOfBagsToBeReturnedToSort(int noOfBagsToBeReturnedToSort) {
        this.noOfBagsToBeReturnedToSort = noOfBagsToBeReturnedToSort;
    }

    public int getNoOfBagsToSort() {
        return noOfBagsToSort;
    }

    public void setNoOfBagsToSort(int noOfBagsToSort) {
        this.noOfBagsToSort = noOfBagsToSort;
    }

    public double getProgressionPercentage() {
        return progressionPercentage;
    }

    /**
     * Stored unchanged; no clamp to a range is applied.
     */
    public void setProgressionPercentage(double progressionPercentage) {
        this.progressionPercentage = progressionPercentage;
    }

    public List<RouteAssistantTransaction> getRouteAssistantTransaction() {
        return routeAssistantTransaction;
    }

    /**
     * Stores the given list reference, which may be null, so later changes the caller makes
     * through that list show up here.
     */
    public void setRouteAssistantTransaction(List<RouteAssistantTransaction> routeAssistantTransaction) {
        this.routeAssistantTransaction = routeAssistantTransaction;
    }

    /**
     * Replaces the list that hasSalesNote reads; passing null makes hasSalesNote return false for
     * every id.
     */
    public void setSalesNoteCustomerList(List<Long> salesNoteCustomerList) {
        this.salesNoteCustomerList = salesNoteCustomerList;
    }

    public boolean getShouldGenerateSoilTickets() {
        return shouldGenerateSoilTickets;
    }

    public void setShouldGenerateSoilTickets(boolean shouldGenerateSoilTickets) {
        this.shouldGenerateSoilTickets = shouldGenerateSoilTickets;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public boolean getHasOnlyPickStops() {
        return hasOnlyPickStops;
    }

    public void setHasOnlyPickStops(boolean hasOnlyPickStops) {
        this.hasOnlyPickStops = hasOnlyPickStops;
    }

    public double getSumInvoicesCODPayThisAmnt() {
        return sumInvoicesCODPayThisAmnt;
    }

    public void setSumInvoicesCODPayThisAmnt(double sumInvoicesCODPayThisAmnt) {
        this.sumInvoicesCODPayThisAmnt = sumInvoicesCODPayThisAmnt;
    }

    public double getSumInvoicesChargePayThisAmnt() {
        return sumInvoicesChargePayThisAmnt;
    }

    public void setSumInvoicesChargePayThisAmnt(double sumInvoicesChargePayThisAmnt) {
        this.sumInvoicesChargePayThisAmnt = sumInvoicesChargePayThisAmnt;
    }

    public double getSumInvoicesTotalCODDelayed() {
        return sumInvoicesTotalCODDelayed;
    }

    public void setSumInvoicesTotalCODDelayed(double sumInvoicesTotalCODDelayed) {
        this.sumInvoicesTotalCODDelayed = sumInvoicesTotalCODDelayed;
    }

    public double getSumInvoicesTotalCODMinusAdj() {
        return sumInvoicesTotalCODMinusAdj;
    }

    public void setSumInvoicesTotalCODMinusAdj(double sumInvoicesTotalCODMinusAdj) {
        this.sumInvoicesTotalCODMinusAdj = sumInvoicesTotalCODMinusAdj;
    }

    public double getSumInvoicesTotalCODPlusAdj() {
        return sumInvoicesTotalCODPlusAdj;
    }

    public void setSumInvoicesTotalCODPlusAdj(double sumInvoicesTotalCODPlusAdj) {
        this.sumInvoicesTotalCODPlusAdj = sumInvoicesTotalCODPlusAdj;
    }

    public double getSumInvoicesTotalCODUndelivered() {
        return sumInvoicesTotalCODUndelivered;
    }

    public void setSumInvoicesTotalCODUndelivered(double sumInvoicesTotalCODUndelivered) {
        this.sumInvoicesTotalCODUndelivered = sumInvoicesTotalCODUndelivered;
    }

    public double getSumInvoicesTotalChargeCollections() {
        return sumInvoicesTotalChargeCollections;
    }

    public void setSumInvoicesTotalChargeCollections(double sumInvoicesTotalChargeCollections) {
        this.sumInvoicesTotalChargeCollections = sumInvoicesTotalChargeCollections;
    }

    public double getSumInvoicesTotalChargeMinusAdj() {
        return sumInvoicesTotalChargeMinusAdj;
    }

    public void setSumInvoicesTotalChargeMinusAdj(double sumInvoicesTotalChargeMinusAdj) {
        this.sumInvoicesTotalChargeMinusAdj = sumInvoicesTotalChargeMinusAdj;
    }

    public double getSumInvoicesTotalChargePlusAdj() {
        return sumInvoicesTotalChargePlusAdj;
    }

    public void setSumInvoicesTotalChargePlusAdj(double sumInvoicesTotalChargePlusAdj) {
        this.sumInvoicesTotalChargePlusAdj = sumInvoicesTotalChargePlusAdj;
    }

    public double getSumInvoicesTotalChargeUndelivered() {
        return sumInvoicesTotalChargeUndelivered;
    }

    public void setSumInvoicesTotalChargeUndelivered(double sumInvoicesTotalChargeUndelivered) {
        this.sumInvoicesTotalChargeUndelivered = sumInvoicesTotalChargeUndelivered;
    }

    /**
     * Restores each field to its starting value: false for flags, 0 for numbers, null for dates,
     * times and object links, an empty string for three text fields, and new empty lists for
     * customer links and sales-note customers. It runs from the constructor and is public, so it
     * can be called again to reuse an object. After such a call, lists returned earlier no longer
     * belong to the object.
     */
    public void fillDefaultValues() {
        activeStockCompleted = false;
        bulkPutUpFirstTimestamp = null;
        bulkPutUpLastTimestamp = null;
        bulkPutUpRouteCompleted = false;
        bulkPutUpUserID = 0;
        dtoDriver = null;
        dtoTruck = null;
        deliveryNotesPrinted = false;
        dnNotAssigned = false;
        driver = null;
        drivingDate = null;
        emailStatusCNTUsageRPT = 0;
        endMileage = 0;
        expensefood = 0;
        expensefuel = 0;
        expenselodging = 0;
        expenseparking = 0;
        expenserepair = 0;
        expensetolls = 0;
        exportDate = null;
        flagForRAError = 0;
        invoicesGenStatus = 0;
        keepInProgressStatus = false;
        loadingDock = "";
        lockTimestamp = null;
        lockWorkstationID = 0;
        lossAndRuinAmnt = 0;
        mainRoute = false;
        modifyQuantityPending = 0;
        newProductsPending = 0;
        noOfBagsGenerated = 0;
        noOfBagsProcessed = 0;
        noOfBagsReceived = 0;
        noOfBagsSorted = 0;
        noOfBagsToBeReturned = 0;
        noOfBagsToBeReturnedSorted = 0;
        noOfConnectedUsers = 0;
        noOfInvoiceLineAdjTransactions = 0;
        noOfOrderTransactions = 0;
        noOfProcessedPn = 0;
        noOfRejectedTransactions = 0;
        noOfTotalTransactions = 0;
        noOfTransactionsForApproval = 0;
        noOfUndeliveredStops = 0;
        numberOfContainers = 0;
        numberOfStops = 0;
        optimizingStatus = 0;
        originalDrivingDate = null;
        overageAmount = 0;
        packingDay = null;
        packingDeadline = null;
        packingNoteGeneration = 0;
        packingstatus = 0;
        paidInAdvanceUsed = 0;
        plant = null;
        pocketPCStatus = 0;
        quitProductsPending = 0;
        raandroidversion = 0;
        reliefDriver = false;
        returnDate = null;
        returnStatus = 0;
        returnTime = null;
        returnTimestamp = null;
        route = null;
        routeControlExtraInfo = null;
        routeControlRADownload = null;
        routeExtraInfo = null;
        routeListPrinted = false;
        routeSettlementPrinted = false;
        safetyRemarks = "";
        scrutinyStatus = 0;
        settlementOrigin = 0;
        settlementstatus = 0;
        soilTicketPrinted = false;
        soilcountstatus = 0;
        sortingStatus = 0;
        sortingStatusBag = 0;
        startMileage = 0;
        startTime = null;
        startTimestamp = null;
        stopChangesPending = 0;
        stopsInProgress = 0;
        straightEvenReturnStatus = 0;
        tempStopsPending = 0;
        totalCashCollected = 0;
        totalChargeCollections = 0;
        totalChargeMinusAdj = 0;
        totalChargePayThisAmnt = 0;
        totalChargePlusAdj = 0;
        totalChargePreBilled = 0;
        totalChargeUndelivered = 0;
        totalCodDelayed = 0;
        totalCodMinusAdj = 0;
        totalCodPayThisAmnt = 0;
        totalCodPlusAdj = 0;
        totalCodPreBilled = 0;
        totalCodUndelivered = 0;
        totalPending = 0;
        truck = null;
        truckReloadCalculated = false;
        truckcode = "";
        unloadingStatus = 0;
        voucherAmount = 0;
        arBalance = null;
        // New lists are created on each call, so neither list is shared with an earlier state of
        // the object.
        customerIDList = new ArrayList<CustomerLink>();
        dtoPlant = null;
        dtoRoute = null;
        dnNotAssignedInteger = 0;
        noOfBagsNotProcessed = 0;
        noOfBagsToBeReturnedToSort = 0;
        noOfBagsToSort = 0;
        progressionPercentage = 0;
        routeAssistantTransaction = null;
        salesNoteCustomerList = new ArrayList<Long>();
        shouldGenerateSoilTickets = false;
        percentage = 0;
        hasOnlyPickStops = false;
        sumInvoicesCODPayThisAmnt = 0;
        sumInvoicesChargePayThisAmnt = 0;
        sumInvoicesTotalCODDelayed = 0;
        sumInvoicesTotalCODMinusAdj = 0;
        sumInvoicesTotalCODPlusAdj = 0;
        sumInvoicesTotalCODUndelivered = 0;
        sumInvoicesTotalChargeCollections = 0;
        sumInvoicesTotalChargeMinusAdj = 0;
        sumInvoicesTotalChargePlusAdj = 0;
        sumInvoicesTotalChargeUndelivered = 0;
    }

    /**
     * Builds a fresh route summary from its parts rather than taking a ready object. The id and
     * number go to the constructor, and the description, spare flag, print-order setting and
     * delivery scheme go to setters. Each call replaces dtoRoute with a new object, so a summary a
     * caller obtained earlier keeps its old values.
     */
    public void setDTORoute(long routeID, int routeNumber, String description, boolean spareRoute, int printOrderForm, DeliveryScheme deliveryScheme) {
        dtoRoute = new DTORoute(routeID, routeNumber);
        dtoRoute.setDescription(description);
        dtoRoute.setSpareRoute(spareRoute);
        dtoRoute.setPrintOrderForm(printOrderForm);
        // The delivery scheme reference is passed through as given, and it may be null.
        dtoRoute.setDeliveryScheme(deliveryScheme);
    }

    /**
     * Both this method and getHasOnlyPickStops return the field of the same name. Java allows a
     * field and a method to share that name because fields and methods live in separate
     * namespaces.
     */
    public boolean hasOnlyPickStops() {
        return hasOnlyPickStops;
    }

    /**
     * Returns true only when the list is present and holds the id. The long argument is boxed to a
     * Long, and List.contains compares with equals. A list of 5L and 7L therefore gives true for 7
     * and false for 8, and a null list gives false instead of throwing.
     */
    public boolean hasSalesNote(long customerID) {
        // The null check comes first, so a list cleared through setSalesNoteCustomerList(null)
        // does not cause a NullPointerException.
        return salesNoteCustomerList != null && salesNoteCustomerList.contains(customerID);
    }
}
