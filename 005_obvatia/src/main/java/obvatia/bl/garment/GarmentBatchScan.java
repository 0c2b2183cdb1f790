package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class GarmentBatchScan extends PersistentObject {

    private Date deliveryDate;
    private GarmentBatch garmentBatch;
    private int scanType;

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

    public void setGarmentBatch(GarmentBatch garmentBatch) {
        this.garmentBatch = garmentBatch;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }
}
