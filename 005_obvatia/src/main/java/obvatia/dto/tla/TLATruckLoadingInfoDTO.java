/*
 * Aggregates the loading state of a truck on a route. It holds a completion flag, the per-customer
 * load lines, capacity and overrun figures, scanned and remaining container counts, and a truck
 * load position string. The process-scan, merge-containers and truck-loading-info responses all
 * embed it. Only routeCompleted has a getter; Jackson serializes every field through field
 * visibility.
 */
package obvatia.dto.tla;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLATruckLoadingInfoDTO implements Serializable {

    private boolean routeCompleted;
    /**
     * Stores the caller's list reference, not a copy. Later changes to that list show up here.
     */
    private List<TLALoadOrderLineDTO> loadOrderLineDTOList;
    /**
     * Capacity and overrun are longs, while the container counts are ints. Nothing here derives
     * the overrun from the capacity, so the caller must set both.
     */
    private long truckCapacity;
    private int scannedContainers;
    private long exceedingCapacity;
    private int leftToScanContainers;
    private String consumptionPointTruckLoadPosition;

    public boolean isRouteCompleted() {
        return routeCompleted;
    }

    public void setRouteCompleted(boolean routeCompleted) {
        this.routeCompleted = routeCompleted;
    }

    public void setLoadOrderLineDTOList(List<TLALoadOrderLineDTO> loadOrderLineDTOList) {
        this.loadOrderLineDTOList = loadOrderLineDTOList;
    }

    public void setTruckCapacity(long truckCapacity) {
        this.truckCapacity = truckCapacity;
    }

    public void setScannedContainers(int scannedContainers) {
        this.scannedContainers = scannedContainers;
    }

    public void setExceedingCapacity(long exceedingCapacity) {
        this.exceedingCapacity = exceedingCapacity;
    }

    public void setLeftToScanContainers(int leftToScanContainers) {
        this.leftToScanContainers = leftToScanContainers;
    }

    public void setConsumptionPointTruckLoadPosition(String consumptionPointTruckLoadPosition) {
        this.consumptionPointTruckLoadPosition = consumptionPointTruckLoadPosition;
    }
}
