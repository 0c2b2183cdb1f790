package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Status;

public class PickList extends PersistentObject {

    private Date completionDate;
    private int origin;
    private int pickListType;
    private long picklistNumber;
    private StockRoom processingStockroom;
    private RouteControl routeControl;
    private Status status;

    public PickList() {
        this(-1);
    }

    public PickList(long id) {
        super(id);
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public int getOrigin() {
        return origin;
    }

    public int getPickListType() {
        return pickListType;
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

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public Status getStatus() {
        return status;
    }
}
