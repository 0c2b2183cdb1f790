/*
 * Carries an undo-scan request: device info, a bulk-pack stop ID and a unique item ID, all filled
 * by Jackson through field access. An ID missing from the JSON arrives as 0, because long fields
 * default to 0.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAUndoMatScanRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlBulkPackStopID;
    private long uniqueItemID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlBulkPackStopID() {
        return routeControlBulkPackStopID;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }
}
