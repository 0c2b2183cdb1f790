package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class StandardLocationPerSize extends PersistentObject implements IPOChild {

    public StandardLocationPerSize() {
        this(-1);
    }

    public StandardLocationPerSize(long id) {
        super(id);
    }
}
