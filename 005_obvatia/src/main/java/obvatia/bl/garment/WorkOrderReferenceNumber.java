package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderReferenceNumber extends PersistentObject {

    public WorkOrderReferenceNumber() {
        this(-1);
    }

    public WorkOrderReferenceNumber(long id) {
        super(id);
    }
}
