/*
 * Extends Flag with a free-text note, a start date and the owning item's id, and implements
 * IPOChild. The parent is referenced by id, not by object, and nothing here ties that id to the
 * item whose flag list holds this flag, so the caller sets it to match.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.Flag;

import java.sql.Date;

public class UniqueResidentialItemFlag extends Flag implements IPOChild {

    private String freeText;
    private Date startDate;
    private long uniqueResidentialItemID;
    /**
     * Starts as 'X' on every new instance, through either constructor, until setDbFlag changes it.
     */
    private char dbFlag = 'X';

    public UniqueResidentialItemFlag() {
        this(-1);
    }

    public UniqueResidentialItemFlag(long id) {
        super(id);
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public long getUniqueResidentialItemID() {
        return uniqueResidentialItemID;
    }

    public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
        this.uniqueResidentialItemID = uniqueResidentialItemID;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
