/*
 * Holds one scan record as a plain bean extending PersistentObject, linking a GarmentBatch, a
 * GarmentBatchSort, a RouteControl and a UniqueItem with a delivery date and an int scan type.
 * Each setter stores its argument as given and each getter returns it, with no checks, so callers
 * can set the links they need in any order.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.UniqueItem;

import java.sql.Date;

public class GarmentBatchScan extends PersistentObject {

    private Date deliveryDate;
    /**
     * GarmentBatchSort also holds its own GarmentBatch, and nothing here checks that it matches
     * this one.
     */
    private GarmentBatch garmentBatch;
    private int scanType;
    private GarmentBatchSort garmentBatchSort;
    private RouteControl routeControl;
    private UniqueItem uniqueItem;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
    public GarmentBatchScan() {
        this(-1);
    }

    public GarmentBatchScan(long id) {
        super(id);
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public GarmentBatch getGarmentBatch() {
        return garmentBatch;
    }

    public void setGarmentBatch(GarmentBatch garmentBatch) {
        this.garmentBatch = garmentBatch;
    }

    public int getScanType() {
        return scanType;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    public GarmentBatchSort getGarmentBatchSort() {
        return garmentBatchSort;
    }

    public void setGarmentBatchSort(GarmentBatchSort garmentBatchSort) {
        this.garmentBatchSort = garmentBatchSort;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public UniqueItem getUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(UniqueItem uniqueItem) {
        this.uniqueItem = uniqueItem;
    }
}
