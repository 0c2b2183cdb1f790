/*
 * Response to a route info request. It holds an error code, a TLARouteInfoDTO with the route
 * summary and an int truckIdentification value. Only errorCode has a getter. Jackson writes all
 * three fields directly, and truckIdentification reads 0 until set.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.tla.TLARouteInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLARouteInfoResponseDTO implements Serializable {

    private String errorCode;
    private TLARouteInfoDTO routeInfoDTO;
    private int truckIdentification;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteInfoDTO(TLARouteInfoDTO routeInfoDTO) {
        this.routeInfoDTO = routeInfoDTO;
    }

    public void setTruckIdentification(int truckIdentification) {
        this.truckIdentification = truckIdentification;
    }
}
