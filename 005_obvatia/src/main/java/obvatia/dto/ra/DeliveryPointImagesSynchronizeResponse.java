/*
 * Answers an image sync with an error code and a list of DeliveryPointImageDTO. Both are set
 * through setters and written by Jackson from the fields, which by default emits null for any
 * field never set.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryPointImagesSynchronizeResponse implements Serializable {

    private String errorCode;
    private List<DeliveryPointImageDTO> deliveryPointImages;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setDeliveryPointImages(List<DeliveryPointImageDTO> deliveryPointImages) {
        this.deliveryPointImages = deliveryPointImages;
    }
}
