/*
 * Wraps only the mobile device info for a system-user request. Jackson fills the field directly
 * and leaves it null when the JSON omits it.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPASystemUserRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }
}
