package obvatia.dto.rest;

import java.io.Serializable;

public class RestMobileDeviceInfoDTO implements Serializable {

    private String uuid;
    private String businessUnitCode;
    private String plantCode;

    public String getUuid() {
        return uuid;
    }

    public String getBusinessUnitCode() {
        return businessUnitCode;
    }

    public String getPlantCode() {
        return plantCode;
    }
}
