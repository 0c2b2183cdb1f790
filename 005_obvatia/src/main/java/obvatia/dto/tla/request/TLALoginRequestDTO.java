package obvatia.dto.tla.request;

import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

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
