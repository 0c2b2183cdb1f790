/*
 * Request to unprocess an id code during truck loading for a route control record, with a flag
 * saying whether the code is a container and a RestMobileDeviceInfoDTO. Jackson fills the private
 * fields directly, and missing values keep null, false or 0.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAUnprocessIDCodeForTruckLoadingRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private boolean container;
    private String idCode;
    private long routeControlID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public boolean isContainer() {
        return container;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }
}
