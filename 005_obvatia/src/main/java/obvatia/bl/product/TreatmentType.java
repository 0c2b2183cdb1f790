package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentType extends PersistentObject {

    public TreatmentType() {
        this(-1);
    }

    public TreatmentType(long id) {
        super(id);
    }
}
