/*
 * Carries a short-pack request from a mobile device: the device info, a bulk-packing stop ID and a
 * short quantity. Jackson fills the private fields directly because field visibility is ANY, so
 * the class needs no setters.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAShortPack2RequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlBulkPackingStopID;
    private int quantityShort;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlBulkPackingStopID() {
        return routeControlBulkPackingStopID;
    }

    public int getQuantityShort() {
        return quantityShort;
    }
}
