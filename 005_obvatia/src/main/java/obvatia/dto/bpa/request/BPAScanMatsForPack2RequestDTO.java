/*
 * Request body with device info, a scanned ID code, and the current and previous bulk packing line
 * IDs, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson binds the private fields directly; an absent previousBulkPackingLineID reads 0.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanMatsForPack2RequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long bulkPackingLineID;
    private String idCode;
    private long previousBulkPackingLineID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getBulkPackingLineID() {
        return bulkPackingLineID;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getPreviousBulkPackingLineID() {
        return previousBulkPackingLineID;
    }
}
