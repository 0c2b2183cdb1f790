package obvatia.dto.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }
}
