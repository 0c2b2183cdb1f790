package obvatia.dto.rest;

import java.io.Serializable;

public class RestSessionLogOutDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }
}
