/*
 * Describes one route transaction for counting: its type id, approval status and device id, plus
 * an id fixed at construction because it has no setter. The nested enum names two counting groups,
 * but no field of this class uses it.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RouteTransactionForCountDTO implements Serializable {

    /**
     * The groups of route transactions counted for the reviewed dialog.
     */
    public enum Type {
        ADDED_ON_RA_AND_REJECTED_ON_WEB, ADDED_ON_WEB
    }

    private long routeTransactionTypeId;
    private int aprovalStatus;
    private long mobileDeviceID;

    private long id;
    public void setRouteTransactionTypeId(long routeTransactionTypeId) {
        this.routeTransactionTypeId = routeTransactionTypeId;
    }

    public void setAprovalStatus(int aprovalStatus) {
        this.aprovalStatus = aprovalStatus;
    }

    public void setMobileDeviceID(long mobileDeviceID) {
        this.mobileDeviceID = mobileDeviceID;
    }

    public long getId() {
        return id;
    }

    /**
     * The only constructor takes the id, so there is no way to create this object without one.
     */
    public RouteTransactionForCountDTO(long id) {
        this.id = id;
    }

    public long getRouteTransactionTypeId() {
        return routeTransactionTypeId;
    }

    public int getAprovalStatus() {
        return aprovalStatus;
    }

    public long getMobileDeviceID() {
        return mobileDeviceID;
    }
}
