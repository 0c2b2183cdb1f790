package obvatia.dto.tla.response;

import java.io.Serializable;

public class TLAIdentifyRouteResponseDTO implements Serializable {

    private String errorCode;
    private long routeControlID;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }
}
