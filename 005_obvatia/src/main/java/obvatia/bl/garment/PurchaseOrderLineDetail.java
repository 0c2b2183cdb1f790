package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PurchaseOrderLineDetail extends PersistentObject implements IPOChild {

    public PurchaseOrderLineDetail() {
        this(-1);
    }

    public PurchaseOrderLineDetail(long id) {
        super(id);
    }
}
