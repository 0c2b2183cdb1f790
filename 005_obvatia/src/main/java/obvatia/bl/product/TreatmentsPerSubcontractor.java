package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentsPerSubcontractor extends PersistentObject {

    public TreatmentsPerSubcontractor() {
        this(-1);
    }

    public TreatmentsPerSubcontractor(long id) {
        super(id);
    }
}
