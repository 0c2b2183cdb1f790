/*
 * Stores the issue and return timestamps of one temporary assignment to a wearer; both start null
 * and are set independently, so nothing here ensures the return timestamp comes after the issue
 * timestamp.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class WearerTempAssignment extends PersistentObject {

    private Timestamp issueToWearerDate;
    private Timestamp returnFromWearerDate;

    public WearerTempAssignment() {
        this(-1);
    }

    public WearerTempAssignment(long id) {
        super(id);
    }

    public Timestamp getIssueToWearerDate() {
        return issueToWearerDate;
    }

    public void setIssueToWearerDate(Timestamp issueToWearerDate) {
        this.issueToWearerDate = issueToWearerDate;
    }

    public Timestamp getReturnFromWearerDate() {
        return returnFromWearerDate;
    }

    public void setReturnFromWearerDate(Timestamp returnFromWearerDate) {
        this.returnFromWearerDate = returnFromWearerDate;
    }
}
