package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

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
