package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class EmblemFont extends PersistentObject {

    private boolean active;

    public EmblemFont() {
        this(-1);
    }

    public EmblemFont(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }
}
