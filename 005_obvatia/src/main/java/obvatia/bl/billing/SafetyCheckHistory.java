/*
 * Records one outcome of a SafetyCheck against a Truck: the date it was done and whether
 * maintenance was needed. The date and both references start null, so callers must set the truck,
 * the check and the date before reading them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

import java.sql.Date;

public class SafetyCheckHistory extends PersistentObject {
    /**
     * A java.sql.Date, assigned by reference in the setter, so a later change to the passed object
     * is seen here too.
     */
    private Date checkDate;
    private boolean needsMaintenance;
    private SafetyCheck safetyCheck;
    private Truck truck;

    public SafetyCheckHistory() {
        this(-1);
    }

    public SafetyCheckHistory(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public boolean getNeedsMaintenance() {
        return needsMaintenance;
    }

    public void setNeedsMaintenance(boolean needsMaintenance) {
        this.needsMaintenance = needsMaintenance;
    }

    public SafetyCheck getSafetyCheck() {
        return safetyCheck;
    }

    public void setSafetyCheck(SafetyCheck safetyCheck) {
        this.safetyCheck = safetyCheck;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public void fillDefaultValues() {
        checkDate = null;
        needsMaintenance = false;
        safetyCheck = null;
        truck = null;
    }
}
