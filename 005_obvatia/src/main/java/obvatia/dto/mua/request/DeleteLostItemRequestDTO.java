package obvatia.dto.mua.request;

import java.io.Serializable;

public class DeleteLostItemRequestDTO implements Serializable {

    private long lostItemsHistoryID;

    public long getLostItemsHistoryID() {
        return lostItemsHistoryID;
    }
}
