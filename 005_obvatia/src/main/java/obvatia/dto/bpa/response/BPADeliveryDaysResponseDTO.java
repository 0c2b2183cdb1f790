/*
 * Response holding an error code and a list of BPADeliveryDayDTO entries. The list has no getter,
 * but it is serialized through field access. Its setter stores the list reference without copying
 * it, and the list stays null if never set.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPADeliveryDaysResponseDTO implements Serializable {

    private String errorCode;
    private List<BPADeliveryDayDTO> deliveryDayList;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setDeliveryDayList(List<BPADeliveryDayDTO> deliveryDayList) {
        this.deliveryDayList = deliveryDayList;
    }
}
