/*
 * Request body with device info, a scanned active stock location ID code and ID, and a suggested
 * stock location ID, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson binds the private fields directly.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanHiveLocationRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String scannedActiveStockLocationIdCode;
    /**
     * The suggested and scanned location IDs arrive as separate fields; nothing here compares
     * them.
     */
    private long suggestedStockLocationId;
    private long scannedActiveStockLocationId;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getScannedActiveStockLocationIdCode() {
        return scannedActiveStockLocationIdCode;
    }

    public long getSuggestedStockLocationId() {
        return suggestedStockLocationId;
    }

    public long getScannedActiveStockLocationId() {
        return scannedActiveStockLocationId;
    }
}
