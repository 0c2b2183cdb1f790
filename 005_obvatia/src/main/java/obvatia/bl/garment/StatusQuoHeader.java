/*
 * Holds the header data shared by SQWearer rows, which point to it through their statusQuoHeader
 * field. It stores an AbsLogProcessJob, invoice and process business units, a date, a type and
 * subtype, a total quantity, and a month, week and year. All values are set from outside, and none
 * is derived here.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class StatusQuoHeader extends PersistentObject {

    private AbsLogProcessJob absLogProcessJob;
    private BusinessUnit invoiceBusinessUnit;
    /**
     * The month, week and year are separate ints and are not taken from statusQuoDate. Setting the
     * date leaves them as they were, and no range is checked.
     */
    private int month;
    private BusinessUnit processBusinessUnit;
    /**
     * java.sql.Date is the java.util.Date subclass that JDBC uses for SQL DATE values.
     */
    private Date statusQuoDate;
    private int statusQuoType;
    private int subType;
    /**
     * Set by callers. No sum over SQWearer rows is taken here.
     */
    private int totalQuantity;
    private int week;
    private int year;
    /**
     * Held apart from processBusinessUnit. Setting either one leaves the other unchanged, so code
     * that needs the id to match the object must set both.
     */
    private long processBusinessUnitID;

    public StatusQuoHeader() {
        this(-1);
    }

    public StatusQuoHeader(long id) {
        super(id);
    }

    public AbsLogProcessJob getAbsLogProcessJob() {
        return absLogProcessJob;
    }

    public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
        this.absLogProcessJob = absLogProcessJob;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public Date getStatusQuoDate() {
        return statusQuoDate;
    }

    public void setStatusQuoDate(Date statusQuoDate) {
        this.statusQuoDate = statusQuoDate;
    }

    public int getStatusQuoType() {
        return statusQuoType;
    }

    public void setStatusQuoType(int statusQuoType) {
        this.statusQuoType = statusQuoType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(int totalQuantity) {
        this.totalQuantity = totalQuantity;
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

    public long getProcessBusinessUnitID() {
        return processBusinessUnitID;
    }

    public void setProcessBusinessUnitID(long processBusinessUnitID) {
        this.processBusinessUnitID = processBusinessUnitID;
    }
}
