package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Holds nothing beyond the ID the superclass keeps.
 */
public class ExtStockTransType extends PersistentObject {

    public ExtStockTransType() {
        this(-1);
    }

    public ExtStockTransType(long id) {
        super(id);
    }
}
