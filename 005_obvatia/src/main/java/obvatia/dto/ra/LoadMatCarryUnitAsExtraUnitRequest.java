package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoadMatCarryUnitAsExtraUnitRequest implements Serializable {

    private String plantCode;
    private String mobileDeviceCode;
    private String idCode;
    private long routeControlID;

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }
}
