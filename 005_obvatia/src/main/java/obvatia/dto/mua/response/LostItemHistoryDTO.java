package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.mua.LostItemsHistory;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LostItemHistoryDTO implements Serializable {

    private long lostItemsHistoryID;
    private Date lostDate;
    private LostItemsHistory lostItem;
    private Status status;

    public void setLostItemsHistoryID(long lostItemsHistoryID) {
        this.lostItemsHistoryID = lostItemsHistoryID;
    }

    public void setLostDate(Date lostDate) {
        this.lostDate = lostDate;
    }

    public void setLostItem(LostItemsHistory lostItem) {
        this.lostItem = lostItem;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
