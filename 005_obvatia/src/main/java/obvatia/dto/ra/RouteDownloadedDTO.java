package obvatia.dto.ra;

import java.io.Serializable;

public class RouteDownloadedDTO implements Serializable {

    private long routeID;

    public long getRouteID() {
        return routeID;
    }
}
