package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class POLineConfirmation extends PersistentObject {

    public POLineConfirmation() {
        this(-1);
    }

    public POLineConfirmation(long id) {
        super(id);
    }
}
