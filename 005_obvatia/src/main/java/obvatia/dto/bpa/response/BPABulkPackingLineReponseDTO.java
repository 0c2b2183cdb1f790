package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
