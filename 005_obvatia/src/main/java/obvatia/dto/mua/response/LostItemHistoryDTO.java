/*
 * One lost-item history entry: its ID, the date lost, the item text, a numeric status, and where
 * it was left with more detail. Every field has a getter and a setter, so code can both build and
 * read entries, and Jackson writes the private fields directly.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LostItemHistoryDTO implements Serializable {

    private long lostItemsHistoryID;
    /**
     * The setter keeps the caller's mutable java.util.Date object, so later changes to that Date
     * show up here.
     */
    private Date lostDate;
    private String lostItem;
    /**
     * status is a bare int, and this class gives no meaning to its values.
     */
    private int status;
    private String leftIn;
    private String leftInInformation;

    public void setLostItemsHistoryID(long lostItemsHistoryID) {
        this.lostItemsHistoryID = lostItemsHistoryID;
    }

    public void setLostDate(Date lostDate) {
        this.lostDate = lostDate;
    }

    public void setLostItem(String lostItem) {
        this.lostItem = lostItem;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLeftIn() {
        return leftIn;
    }

    public void setLeftIn(String leftIn) {
        this.leftIn = leftIn;
    }

    public String getLeftInInformation() {
        return leftInInformation;
    }

    public void setLeftInInformation(String leftInInformation) {
        this.leftInInformation = leftInInformation;
    }

    public String getLostItem() {
        return lostItem;
    }

    public int getStatus() {
        return status;
    }

    public long getLostItemsHistoryID() {
        return lostItemsHistoryID;
    }

    public Date getLostDate() {
        return lostDate;
    }
}
