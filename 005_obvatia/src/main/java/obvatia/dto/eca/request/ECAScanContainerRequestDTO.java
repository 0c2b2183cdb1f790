package obvatia.dto.eca.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
