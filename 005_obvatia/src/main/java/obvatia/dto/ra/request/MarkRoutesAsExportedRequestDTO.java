/*
 * Extends the general request with a token string and a list of downloaded routes; both have
 * getters only, so Jackson fills them through the fields, and each stays null if the input lacks
 * it.
 */
package obvatia.dto.ra.request;

import obvatia.dto.ra.RouteDownloadedDTO;
import java.util.List;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MarkRoutesAsExportedRequestDTO extends RAGeneralRequestDTO implements Serializable {

    private String firebaseToken;
    private List<RouteDownloadedDTO> routesList;

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public List<RouteDownloadedDTO> getRoutesList() {
        return routesList;
    }
}
