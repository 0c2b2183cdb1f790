/*
 * Request sent when a container is scanned: the scanned id code, the delivery date as a long and
 * the device info, filled through field access and read through getters.
 */
package obvatia.dto.eca.request;

import obvatia.dto.rest.RestMobileDeviceInfoDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECAScanContainerRequestDTO implements Serializable {

    private String idCode;
    private long deliveryDate;
    private RestMobileDeviceInfoDTO mobileDeviceInfoDTO;

    public String getIdCode() {
        return idCode;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public RestMobileDeviceInfoDTO getMobileDeviceInfoDTO() {
        return mobileDeviceInfoDTO;
    }
}
