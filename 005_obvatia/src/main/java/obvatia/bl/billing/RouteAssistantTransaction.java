/*
 * Stores one transaction as a persistent child record: a stop, a new stop number for it, an active
 * date and a one-character database flag. The class implements IPOChild, and construction resets
 * the stop and date to null, the number to 0 and the flag to 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class RouteAssistantTransaction extends PersistentObject implements IPOChild {
    private Date dateActive;
    private int newStopNumber;
    private Stop stop;
    private char dbFlag;

    public RouteAssistantTransaction() {
        this(-1);
    }

    public RouteAssistantTransaction(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public int getNewStopNumber() {
        return newStopNumber;
    }

    public void setNewStopNumber(int newStopNumber) {
        this.newStopNumber = newStopNumber;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        dateActive = null;
        newStopNumber = 0;
        stop = null;
        // New transactions start with the flag 'I' rather than the char default of zero, and
        // setDbFlag accepts any character.
        dbFlag = 'I';
    }
}
