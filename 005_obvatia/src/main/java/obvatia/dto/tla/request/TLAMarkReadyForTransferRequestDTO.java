/*
 * Request to mark a route control record ready for transfer, with a RestMobileDeviceInfoDTO and a
 * flag asking to delete stops not visited. Jackson fills the fields directly, and when the flag is
 * absent from the JSON it stays false.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAMarkReadyForTransferRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlID;
    private boolean deleteNotVisitedStops;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public boolean isDeleteNotVisitedStops() {
        return deleteNotVisitedStops;
    }
}
