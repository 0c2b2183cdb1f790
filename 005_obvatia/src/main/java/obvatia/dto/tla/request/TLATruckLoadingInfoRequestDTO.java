package obvatia.dto.tla.request;

import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

public class TLATruckLoadingInfoRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlID() {
        return routeControlID;
    }
}
