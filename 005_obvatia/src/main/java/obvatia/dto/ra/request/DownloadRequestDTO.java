package obvatia.dto.ra.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
