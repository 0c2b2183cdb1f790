package obvatia.dto.ra;

import java.io.Serializable;

public class DeliveryPointImagesSynchronizeRequest implements Serializable {

    private String plantCode;
    private String mobileDeviceCode;

    public String getPlantCode() {
        return plantCode;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }
}
