/*
 * Login request holding a workstation code and mobile device info; with no setters or constructor,
 * its fields are filled through the Jackson field access and only read through the getters.
 */
package obvatia.dto.eca.request;

import obvatia.dto.rest.RestMobileDeviceInfoDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECALoginRequestDTO implements Serializable {

    private String workstationCode;
    private RestMobileDeviceInfoDTO mobileDeviceInfoDTO;

    public String getWorkstationCode() {
        return workstationCode;
    }

    public RestMobileDeviceInfoDTO getMobileDeviceInfoDTO() {
        return mobileDeviceInfoDTO;
    }
}
