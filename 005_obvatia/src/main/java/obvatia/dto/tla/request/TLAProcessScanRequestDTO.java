/*
 * Request describing one scan during truck loading. It names the route control record and the id
 * code, says whether the code is a container and whether a new stop should be created, and carries
 * a movedIn flag with a count of containers moved. Jackson fills all private fields directly.
 * Absent booleans read as false, and an absent count reads as 0.
 */
package obvatia.dto.tla.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAProcessScanRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long routeControlID;
    private boolean container;
    private String idCode;
    private boolean createNewStop;
    /**
     * movedIn and numberOfContainersMoved are independent fields. A count sent with movedIn false
     * is still delivered unchanged.
     */
    private boolean movedIn;
    private int numberOfContainersMoved;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public boolean isContainer() {
        return container;
    }

    public String getIdCode() {
        return idCode;
    }

    public boolean isCreateNewStop() {
        return createNewStop;
    }

    public boolean isMovedIn() {
        return movedIn;
    }

    public int getNumberOfContainersMoved() {
        return numberOfContainersMoved;
    }
}
