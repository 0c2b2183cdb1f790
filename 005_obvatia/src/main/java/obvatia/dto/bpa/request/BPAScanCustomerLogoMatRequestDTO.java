/*
 * Request body with device info, a scanned ID code, a bulk packing line ID, a location check flag,
 * a plant department ID and a long scan type, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson fills the private fields directly; an absent locationCheck reads false.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanCustomerLogoMatRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String idCode;
    private long bulkPackingLineID;
    private boolean locationCheck;
    private long plantDepartmentID;
    private long scanType;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getBulkPackingLineID() {
        return bulkPackingLineID;
    }

    public boolean isLocationCheck() {
        return locationCheck;
    }

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public long getScanType() {
        return scanType;
    }
}
