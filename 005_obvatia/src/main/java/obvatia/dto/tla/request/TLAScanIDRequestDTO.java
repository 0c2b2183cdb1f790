/*
 * Request carrying an id code for a route control record, with a RestMobileDeviceInfoDTO and a
 * containerScan flag marking whether the scan is a container. Jackson fills the private fields
 * directly, and absent values keep the Java defaults null, 0 and false.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAScanIDRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private String idCode;
    private long routeControlID;
    private boolean containerScan;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public boolean isContainerScan() {
        return containerScan;
    }
}
