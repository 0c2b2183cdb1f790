package obvatia.dto.ra;

import java.io.Serializable;

public class RouteTransactionForCountDTO implements Serializable {

    private long routeTransactionTypeId;
    private int aprovalStatus;
    private long mobileDeviceID;

    public void setRouteTransactionTypeId(long routeTransactionTypeId) {
        this.routeTransactionTypeId = routeTransactionTypeId;
    }

    public void setAprovalStatus(int aprovalStatus) {
        this.aprovalStatus = aprovalStatus;
    }

    public void setMobileDeviceID(long mobileDeviceID) {
        this.mobileDeviceID = mobileDeviceID;
    }
}
