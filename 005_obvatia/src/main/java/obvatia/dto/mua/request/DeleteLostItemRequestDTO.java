/*
 * Request body naming the lost-item history entry to delete. An absent ID reads as 0, since
 * Jackson fills the field directly.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeleteLostItemRequestDTO implements Serializable {

    private long lostItemsHistoryID;

    public long getLostItemsHistoryID() {
        return lostItemsHistoryID;
    }
}
