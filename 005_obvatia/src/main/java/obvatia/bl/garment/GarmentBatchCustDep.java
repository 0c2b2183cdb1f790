package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class GarmentBatchCustDep extends PersistentObject {

    private long customerID;
    private Date deliveryDate;
    private long departmentID;

    public GarmentBatchCustDep() {
        this(-1);
    }

    public GarmentBatchCustDep(long id) {
        super(id);
    }

    public long getCustomerID() {
        return customerID;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public long getDepartmentID() {
        return departmentID;
    }
}
