/*
 * Request body holding device info, a bulk pack stop ID, a container ID code and a unique item ID;
 * it has getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Field visibility ANY lets Jackson fill these private fields from JSON without setters; absent
 * properties keep Java defaults.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAAddReplacementMatRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlBulkPackStopID;
    private String containerIDCode;
    private long uniqueItemID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlBulkPackStopID() {
        return routeControlBulkPackStopID;
    }

    public String getContainerIDCode() {
        return containerIDCode;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }
}
