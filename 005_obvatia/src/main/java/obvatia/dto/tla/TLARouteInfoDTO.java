/*
 * Summarizes one route for the loading client. It holds the truck description and capacity
 * overrun, the route code and description, the driving date and start time as preformatted
 * strings, the driver name and a packing-complete flag. It also carries a list of per-article
 * delivery counts. TLARouteInfoResponseDTO wraps it. Only truckDescription has a getter, and the
 * other fields reach JSON through field visibility.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLARouteInfoDTO implements Serializable {

    /**
     * A long amount that reads 0 until set. Nothing here computes it from other fields.
     */
    private long truckCapacityExceeding;
    private String truckDescription;
    private String route;
    /**
     * Unlike the java.sql.Date in TLAPackingNoteDTO, the date and start time are Strings, so any
     * formatting happens before the setter is called.
     */
    private String drivingDate;
    private String routeDescription;
    private String driverName;
    private boolean packingComplete;

    private String startTime;
    /**
     * The setter keeps the caller's list reference, not a copy. Until it is called the field is
     * null, not an empty list.
     */
    private List<TLAContainerDeliveryDTO> containerDeliveryDTOList;
    public void setTruckCapacityExceeding(long truckCapacityExceeding) {
        this.truckCapacityExceeding = truckCapacityExceeding;
    }

    public String getTruckDescription() {
        return truckDescription;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDrivingDate(String drivingDate) {
        this.drivingDate = drivingDate;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setPackingComplete(boolean packingComplete) {
        this.packingComplete = packingComplete;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setContainerDeliveryDTOList(List<TLAContainerDeliveryDTO> containerDeliveryDTOList) {
        this.containerDeliveryDTOList = containerDeliveryDTOList;
    }
}
