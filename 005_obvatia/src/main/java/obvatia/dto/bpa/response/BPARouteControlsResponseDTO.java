/*
 * Response carrying an error code and a list of BPARouteControlDTO entries. The list is set-only
 * and stored by reference. It reaches the JSON through field visibility ANY and stays null if
 * never set.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPARouteControlsResponseDTO implements Serializable {

    private String errorCode;
    private List<BPARouteControlDTO> routeControlsList;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteControlsList(List<BPARouteControlDTO> routeControlsList) {
        this.routeControlsList = routeControlsList;
    }
}
