/*
 * Request body with device info, a bulk packing ID, a plant department ID, an int type and a
 * packed quantity, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson binds the private fields directly; absent numbers read 0.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAFullyPackProductRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlBulkPackingID;
    private long plantDepartmentID;
    private int type;
    /**
     * Quantity is an int taken as sent, with no sign check here.
     */
    private int quantityPacked;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlBulkPackingID() {
        return routeControlBulkPackingID;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public int getType() {
        return type;
    }

    public int getQuantityPacked() {
        return quantityPacked;
    }
}
