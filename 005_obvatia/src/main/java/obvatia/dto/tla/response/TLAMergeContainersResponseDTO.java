/*
 * Response to a container merge: an error code plus a TLATruckLoadingInfoDTO with the loading
 * state. Only errorCode has a getter, and Jackson writes both fields through field visibility.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.tla.TLATruckLoadingInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAMergeContainersResponseDTO implements Serializable {

    private String errorCode;
    private TLATruckLoadingInfoDTO truckLoadingInfoDTO;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setTruckLoadingInfoDTO(TLATruckLoadingInfoDTO truckLoadingInfoDTO) {
        this.truckLoadingInfoDTO = truckLoadingInfoDTO;
    }
}
