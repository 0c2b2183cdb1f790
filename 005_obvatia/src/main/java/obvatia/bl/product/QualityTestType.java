package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class QualityTestType extends PersistentObject {

    public QualityTestType() {
        this(-1);
    }

    public QualityTestType(long id) {
        super(id);
    }
}
