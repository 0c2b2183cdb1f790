/*
 * Request to process the counts for one container on a delivery date: the container id, the list
 * of count lines and the device info, filled through field access and read through getters.
 */
package obvatia.dto.eca.request;

import obvatia.dto.rest.RestMobileDeviceInfoDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import obvatia.dto.eca.ECACountLineDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECAProcessCountsRequestDTO implements Serializable {

    private long deliveryDate;
    private long containerID;
    /**
     * Left null when the incoming JSON has no count lines, so readers must check before iterating.
     */
    private List<ECACountLineDTO> countLines;
    private RestMobileDeviceInfoDTO mobileDeviceInfoDTO;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public long getContainerID() {
        return containerID;
    }

    public List<ECACountLineDTO> getCountLines() {
        return countLines;
    }

    public RestMobileDeviceInfoDTO getMobileDeviceInfoDTO() {
        return mobileDeviceInfoDTO;
    }
}
