/*
 * Request for the details of one stop, identified by route control record, customer id and an id
 * code, plus a RestMobileDeviceInfoDTO. Jackson sets the fields directly: any id left out of the
 * JSON reads as 0, and the code reads as null.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAStopDetailsRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String idCode;
    private long routeControlID;
    private long customerID;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public long getCustomerID() {
        return customerID;
    }
}
