/*
 * Login request holding a RestMobileDeviceInfoDTO and a workstation code. Jackson fills the
 * private fields directly because no setters exist, and an omitted workstationCode stays null.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLALoginRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String workstationCode;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }
}
