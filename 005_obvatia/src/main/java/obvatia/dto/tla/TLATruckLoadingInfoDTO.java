package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
