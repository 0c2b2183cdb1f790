/*
 * Response to truck identification: an error code and the truck description, both null until set.
 * Only errorCode has a getter, and Jackson writes both fields directly.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLATruckIdentificationResponseDTO implements Serializable {

    private String errorCode;
    private String truckDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }
}
