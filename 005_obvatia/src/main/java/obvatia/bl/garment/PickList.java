/*
 * Persistent pick list header: its number, type and origin codes, completion date, processing
 * stock room, route control, status and picking user. Lines point back to it through
 * PickListLine.pickList, but it holds no list of its lines, so finding its lines needs a lookup by
 * that link.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;

import java.sql.Date;

public class PickList extends PersistentObject {

    /**
     * java.sql.Date is mutable and is returned by reference, so a caller that changes the returned
     * object changes this list's date.
     */
    private Date completionDate;
    /**
     * origin and pickListType are plain int codes with no range check here, and read as 0 when
     * unset.
     */
    private int origin;
    private int pickListType;
    /**
     * picklistNumber is separate from the persistent id that is passed to the constructor.
     */
    private long picklistNumber;
    private StockRoom processingStockroom;
    private RouteControl routeControl;
    private Status status;
    private SysUserProfile pickUser;

    public PickList() {
        this(-1);
    }

    public PickList(long id) {
        super(id);
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getPickListType() {
        return pickListType;
    }

    public void setPickListType(int pickListType) {
        this.pickListType = pickListType;
    }

    public long getPicklistNumber() {
        return picklistNumber;
    }

    public void setPicklistNumber(long picklistNumber) {
        this.picklistNumber = picklistNumber;
    }

    public StockRoom getProcessingStockroom() {
        return processingStockroom;
    }

    public void setProcessingStockroom(StockRoom processingStockroom) {
        this.processingStockroom = processingStockroom;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SysUserProfile getPickUser() {
        return pickUser;
    }

    public void setPickUser(SysUserProfile pickUser) {
        this.pickUser = pickUser;
    }
}
