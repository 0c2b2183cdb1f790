package obvatia.dto.bpa.response;

import java.io.Serializable;

public class BPABulkPackingLineReponseDTO implements Serializable {

    private String errorCode;
    private boolean routeFinished;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteFinished(boolean routeFinished) {
        this.routeFinished = routeFinished;
    }
}
