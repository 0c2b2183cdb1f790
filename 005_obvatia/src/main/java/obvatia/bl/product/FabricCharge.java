package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class FabricCharge extends PersistentObject {

    /**
     * A plain int, zero until set, with no range check.
     */
    private int consumed;

    public FabricCharge() {
        this(-1);
    }

    public FabricCharge(long id) {
        super(id);
    }

    public int getConsumed() {
        return consumed;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }
}
