/*
 * Serializable bean describing one database consistency check: its ID and description, the
 * java.sql.Timestamp of its last run and a count of errors. It has only getter and setter pairs
 * with no validation, so lastRun stays null and the numbers stay 0 until set.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;

public class DTODBDatabaseConsistencyCheck implements Serializable {
    private long checkID;
    private String description;
    private Timestamp lastRun;
    private long numberOfErrors;

    public long getCheckID() {
        return checkID;
    }

    public void setCheckID(long checkID) {
        this.checkID = checkID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getLastRun() {
        return lastRun;
    }

    public void setLastRun(Timestamp lastRun) {
        this.lastRun = lastRun;
    }

    public long getNumberOfErrors() {
        return numberOfErrors;
    }

    public void setNumberOfErrors(long numberOfErrors) {
        this.numberOfErrors = numberOfErrors;
    }
}
