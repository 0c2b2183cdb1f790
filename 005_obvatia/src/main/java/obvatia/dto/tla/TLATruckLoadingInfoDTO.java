package obvatia.dto.tla;

import java.io.Serializable;
import java.util.ArrayList;

public class TLATruckLoadingInfoDTO implements Serializable {

    private boolean routeCompleted;
    private ArrayList loadOrderLineDTOList;

    public boolean isRouteCompleted() {
        return routeCompleted;
    }

    public void setRouteCompleted(boolean routeCompleted) {
        this.routeCompleted = routeCompleted;
    }

    public void setLoadOrderLineDTOList(ArrayList loadOrderLineDTOList) {
        this.loadOrderLineDTOList = loadOrderLineDTOList;
    }
}
