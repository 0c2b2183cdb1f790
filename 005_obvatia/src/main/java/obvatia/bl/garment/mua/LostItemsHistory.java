/*
 * Records a lost-item entry for a wearer: free text, where the item was left, a Flag, a start
 * date, an int status and the unique item's id. The class has plain getters and setters and no
 * validation.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;

import java.sql.Date;

public class LostItemsHistory extends PersistentObject {

    private String freeText;
    private String leftIn;
    private Flag lostItemFlag;
    /**
     * Typed as java.sql.Date rather than java.util.Date, so callers must pass the JDBC type.
     */
    private Date startDate;
    /**
     * A plain int with no constants defined here, so any value is accepted.
     */
    private int status;
    private Wearer wearer;
    /**
     * The item is kept as a bare id rather than an object, unlike the wearer, so nothing here
     * resolves or checks it. It is 0 until set.
     */
    private long uniqueItemID;

    public LostItemsHistory() {
        this(-1);
    }

    public LostItemsHistory(long id) {
        super(id);
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getLeftIn() {
        return leftIn;
    }

    public void setLeftIn(String leftIn) {
        this.leftIn = leftIn;
    }

    public Flag getLostItemFlag() {
        return lostItemFlag;
    }

    public void setLostItemFlag(Flag lostItemFlag) {
        this.lostItemFlag = lostItemFlag;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }
}
