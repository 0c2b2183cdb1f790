/*
 * Links a SafetyCheck to a Truck together with the date that check was last done on it.
 * SafetyCheckHistory, by contrast, keeps a dated outcome with a maintenance flag. Every field
 * starts null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

import java.sql.Date;

public class SafetyCheckPerTruck extends PersistentObject {
    /**
     * Null until set; nothing in this class updates it when a SafetyCheckHistory record is
     * created.
     */
    private Date lastCheckDate;
    private SafetyCheck safetyCheck;
    private Truck truck;

    public SafetyCheckPerTruck() {
        this(-1);
    }

    public SafetyCheckPerTruck(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    public void setLastCheckDate(Date lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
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
        lastCheckDate = null;
        safetyCheck = null;
        truck = null;
    }
}
