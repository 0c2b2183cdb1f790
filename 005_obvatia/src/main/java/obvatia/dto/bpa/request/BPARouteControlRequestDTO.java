/*
 * Request body with device info, a plant department ID, a route control date and an int packing
 * step, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson binds the private fields directly.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPARouteControlRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long plantDepartmentID;
    /**
     * The date travels as a long rather than a date object, and reads 0 when absent.
     */
    private long routeControlDate;
    private int packingStep;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public long getRouteControlDate() {
        return routeControlDate;
    }

    public int getPackingStep() {
        return packingStep;
    }
}
