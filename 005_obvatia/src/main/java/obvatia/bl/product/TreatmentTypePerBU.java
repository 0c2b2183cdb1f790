package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentTypePerBU extends PersistentObject {

    public TreatmentTypePerBU() {
        this(-1);
    }

    public TreatmentTypePerBU(long id) {
        super(id);
    }
}
