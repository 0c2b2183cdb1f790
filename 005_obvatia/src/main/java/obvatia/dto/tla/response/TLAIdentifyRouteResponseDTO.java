/*
 * Answer to route identification: an error code and a separately set route control id.
 * routeControlID stays 0 until set, and Jackson writes both fields directly.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
