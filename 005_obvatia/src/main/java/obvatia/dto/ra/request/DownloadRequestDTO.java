package obvatia.dto.ra.request;

import java.io.Serializable;

public class DownloadRequestDTO implements Serializable {

    private String plantCode;
    private String mobileDeviceCode;

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }
}
