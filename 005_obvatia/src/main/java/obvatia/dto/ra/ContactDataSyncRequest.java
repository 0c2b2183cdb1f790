package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactDataSyncRequest implements Serializable {

    private String plantCode;
    private String mobileDeviceCode;
    private long routeControlID;

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }
}
