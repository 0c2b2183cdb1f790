/*
 * Request body with device info, a scanned ID code and a location check flag, exposed through
 * getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson fills the private fields directly; an absent locationCheck reads false.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanMatRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String idCode;
    private boolean locationCheck;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public boolean isLocationCheck() {
        return locationCheck;
    }
}
