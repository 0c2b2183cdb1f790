/*
 * Request body with device info, a plant department ID and an int packing step, exposed through
 * getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson fills the private fields directly; an absent packingStep reads 0.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPADeliveryDayRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long plantDepartmentID;
    private int packingStep;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public int getPackingStep() {
        return packingStep;
    }
}
