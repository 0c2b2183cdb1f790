/*
 * Carries a shortage request: device info, a bulk-packing ID, a packed quantity, a plant
 * department ID and a type code. Jackson fills all five fields directly because field visibility
 * is ANY. The two setters let code overwrite the bulk-packing ID and the packed quantity after
 * deserialization, while the other three fields can only be read. A numeric field missing from the
 * JSON stays 0.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAShortageRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlBulkPackingID;
    private int quantityPacked;
    private long plantDepartmentID;
    private int type;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlBulkPackingID() {
        return routeControlBulkPackingID;
    }

    public void setRouteControlBulkPackingID(long routeControlBulkPackingID) {
        this.routeControlBulkPackingID = routeControlBulkPackingID;
    }

    public int getQuantityPacked() {
        return quantityPacked;
    }

    public void setQuantityPacked(int quantityPacked) {
        this.quantityPacked = quantityPacked;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public int getType() {
        return type;
    }
}
