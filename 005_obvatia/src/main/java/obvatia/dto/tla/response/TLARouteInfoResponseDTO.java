package obvatia.dto.tla.response;

import java.io.Serializable;
import obvatia.dto.tla.TLARouteInfoDTO;

public class TLARouteInfoResponseDTO implements Serializable {

    private String errorCode;
    private TLARouteInfoDTO routeInfoDTO;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteInfoDTO(TLARouteInfoDTO routeInfoDTO) {
        this.routeInfoDTO = routeInfoDTO;
    }
}
