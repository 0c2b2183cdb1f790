package obvatia.dto.eca.request;

import java.io.Serializable;
import java.util.Date;

public class ECAScanContainerRequestDTO implements Serializable {

    private String idCode;
    private Date deliveryDate;

    public String getIdCode() {
        return idCode;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }
}
