/*
 * Holds a batch record over PersistentObject. It links a colour, a business unit, a customer, a
 * day, a route, an employee, a closing user and, optionally, a bulk master batch of the same type.
 * Besides plain accessors it derives two values: the code to show for the batch, picked from
 * batchCode or batchNumber by a usage setting, and whether the batch is full, found by comparing
 * countDelNote against a maximum the caller supplies. Two static helpers turn status and origin
 * numbers into texts by building a resource bundle key.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;

public class Batch extends PersistentObject {

    private String batchCode;
    private BatchColor batchColor;
    private Date batchDate;
    private long batchNumber;
    /**
     * Another Batch of the same type; the setter accepts any value, including null.
     */
    private Batch bulkMasterBatch;
    private BusinessUnit businessUnit;
    private Date closingDate;
    private SysUserProfile closingUser;
    /**
     * Read by isBatchFull. Only the setter changes it, so the count is only as current as the last
     * call to setCountDelNote.
     */
    private int countDelNote;
    private Timestamp creationTimestamp;
    private Customer customer;
    private Day day;
    private Date deliveryDate;
    private Timestamp directInvoiceTimestamp;
    private Employee employee;
    private boolean extrahandling;
    private boolean infection;
    private Date minClientDeliveryNoteDeliveryDate;
    private int noOfDistinctClientDeliveryNoteDeliveryDates;
    private int origin;
    /**
     * Both percentage fields are stored as given, with no range check.
     */
    private double percentageOutscanned;
    private double percentageSorted;
    private boolean presortBatch;
    private int rdnStatus;
    private String remark;
    private Route route;
    private int sequenceNumber;
    private int status;
    private int week;
    private int year;
    /**
     * Held and returned unchanged; no method in this class reads it.
     */
    private int subatch;

    /**
     * Delegates with id -1, so both constructors reach the superclass through the same path.
     */
    public Batch() {
        this(-1);
    }

    /**
     * Only passes the id on. Every field keeps its Java default until set, so a fresh batch has
     * batchNumber 0 and a null batchCode.
     */
    public Batch(long id) {
        super(id);
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public BatchColor getBatchColor() {
        return batchColor;
    }

    public void setBatchColor(BatchColor batchColor) {
        this.batchColor = batchColor;
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Batch getBulkMasterBatch() {
        return bulkMasterBatch;
    }

    public void setBulkMasterBatch(Batch bulkMasterBatch) {
        this.bulkMasterBatch = bulkMasterBatch;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public SysUserProfile getClosingUser() {
        return closingUser;
    }

    public void setClosingUser(SysUserProfile closingUser) {
        this.closingUser = closingUser;
    }

    public int getCountDelNote() {
        return countDelNote;
    }

    public void setCountDelNote(int countDelNote) {
        this.countDelNote = countDelNote;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Timestamp getDirectInvoiceTimestamp() {
        return directInvoiceTimestamp;
    }

    public void setDirectInvoiceTimestamp(Timestamp directInvoiceTimestamp) {
        this.directInvoiceTimestamp = directInvoiceTimestamp;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isExtrahandling() {
        return extrahandling;
    }

    public void setExtrahandling(boolean extrahandling) {
        this.extrahandling = extrahandling;
    }

    public boolean isInfection() {
        return infection;
    }

    public void setInfection(boolean infection) {
        this.infection = infection;
    }

    public Date getMinClientDeliveryNoteDeliveryDate() {
        return minClientDeliveryNoteDeliveryDate;
    }

    public void setMinClientDeliveryNoteDeliveryDate(Date minClientDeliveryNoteDeliveryDate) {
        this.minClientDeliveryNoteDeliveryDate = minClientDeliveryNoteDeliveryDate;
    }

    public int getNoOfDistinctClientDeliveryNoteDeliveryDates() {
        return noOfDistinctClientDeliveryNoteDeliveryDates;
    }

    public void setNoOfDistinctClientDeliveryNoteDeliveryDates(int noOfDistinctClientDeliveryNoteDeliveryDates) {
        this.noOfDistinctClientDeliveryNoteDeliveryDates = noOfDistinctClientDeliveryNoteDeliveryDates;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public double getPercentageOutscanned() {
        return percentageOutscanned;
    }

    public void setPercentageOutscanned(double percentageOutscanned) {
        this.percentageOutscanned = percentageOutscanned;
    }

    public double getPercentageSorted() {
        return percentageSorted;
    }

    public void setPercentageSorted(double percentageSorted) {
        this.percentageSorted = percentageSorted;
    }

    public boolean isPresortBatch() {
        return presortBatch;
    }

    public void setPresortBatch(boolean presortBatch) {
        this.presortBatch = presortBatch;
    }

    public int getRdnStatus() {
        return rdnStatus;
    }

    public void setRdnStatus(int rdnStatus) {
        this.rdnStatus = rdnStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getSubatch() {
        return subatch;
    }

    public void setSubatch(int subatch) {
        this.subatch = subatch;
    }

    /**
     * The code shown for the batch: its batch code when the plant uses batch codes (usage 1) and
     * one is set, otherwise the batch number.
     */
    public String getBatchProductionCode(int batchUsage) {
        // All three tests must pass before the code is used. With usage 1 and batchCode "B7" the
        // result is "B7"; usage 1 with a null or empty code, or any other usage, falls through to
        // the number. The null test comes first so that isEmpty is never called on null.
        if (batchUsage == 1 && batchCode != null && !batchCode.isEmpty()) {
            return batchCode;
        }
        // Renders the long in decimal, so batchNumber 1024 gives "1024" and an unset number gives
        // "0".
        return String.valueOf(batchNumber);
    }

    /**
     * A batch is full once it holds maxWashes client washes (client delivery notes); a maximum of
     * 0 or less means no limit.
     */
    public boolean isBatchFull(int maxWashes) {
        // With maxWashes 20, a countDelNote of 19 gives false and 20 or 25 gives true. With
        // maxWashes 0 or less the first test fails, so the result is false at any count.
        return maxWashes > 0 && countDelNote >= maxWashes;
    }

    /**
     * Builds the key by appending the number, so status 3 looks up "status3". A null bundle throws
     * NullPointerException; what a missing key returns is left to ABSResourceBundle.
     */
    public static String getStatusDescription(int status, ABSResourceBundle res) {
        return res.getString("status" + status);
    }

    /**
     * Uses the same scheme as getStatusDescription with the prefix "origin", so origin 2 looks up
     * "origin2".
     */
    public static String getOriginDescription(int origin, ABSResourceBundle res) {
        return res.getString("origin" + origin);
    }
}
