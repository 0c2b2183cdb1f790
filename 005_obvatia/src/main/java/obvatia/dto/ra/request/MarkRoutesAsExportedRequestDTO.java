package obvatia.dto.ra.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MarkRoutesAsExportedRequestDTO implements Serializable {

    private String plantCode;
    private String mobileDeviceCode;
    private String firebaseToken;

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }
}
