/*
 * Request body with device info, a scanned container ID code, a bulk pack line ID and a unique
 * item ID, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson fills the private fields directly; an absent containerIDCode stays null and absent IDs
 * stay 0.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAProcessScanMatForPack2RequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String containerIDCode;
    private long routeControlBulkPackLineID;
    private long uniqueItemID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getContainerIDCode() {
        return containerIDCode;
    }

    public long getRouteControlBulkPackLineID() {
        return routeControlBulkPackLineID;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }
}
