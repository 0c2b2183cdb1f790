/*
 * Request to identify a truck for a route control record from an id code, with an int
 * identificationType and a RestMobileDeviceInfoDTO. Jackson fills the fields directly.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLATruckIdentificationRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String idCode;
    private long routeControlID;
    /**
     * Accepts any int and checks no range here. A value missing from the JSON reads as 0.
     */
    private int identificationType;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public int getIdentificationType() {
        return identificationType;
    }
}
