package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteLineDelItems extends PersistentObject {

    public ClientDeliveryNoteLineDelItems() {
        this(-1);
    }

    public ClientDeliveryNoteLineDelItems(long id) {
        super(id);
    }
}
