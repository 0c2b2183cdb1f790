/*
 * Carries a request to store a scanned item: device info, the unique item ID, the active and
 * suggested stock location IDs, and the current route control ID. The class has getters only.
 * Jackson sets the fields directly because field visibility is ANY. Any ID absent from the JSON
 * stays 0, and absent device info stays null.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAStoreMatRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long uniqueItemId;
    private long activeStockLocationId;
    private long suggestedStockLocationId;
    private long currentRouteControlID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public long getActiveStockLocationId() {
        return activeStockLocationId;
    }

    public long getSuggestedStockLocationId() {
        return suggestedStockLocationId;
    }

    public long getCurrentRouteControlID() {
        return currentRouteControlID;
    }
}
