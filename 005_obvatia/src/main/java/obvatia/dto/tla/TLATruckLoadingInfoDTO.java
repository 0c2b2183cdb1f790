package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLATruckLoadingInfoDTO implements Serializable {

    private boolean routeCompleted;
    private ArrayList loadOrderLineDTOList;
    private long truckCapacity;
    private int scannedContainers;
    private long exceedingCapacity;
    private int leftToScanContainers;

    public boolean isRouteCompleted() {
        return routeCompleted;
    }

    public void setRouteCompleted(boolean routeCompleted) {
        this.routeCompleted = routeCompleted;
    }

    public void setLoadOrderLineDTOList(ArrayList loadOrderLineDTOList) {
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
}
