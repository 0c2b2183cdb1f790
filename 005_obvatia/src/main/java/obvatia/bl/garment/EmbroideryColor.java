package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class EmbroideryColor extends PersistentObject implements IPOChild {

    public EmbroideryColor() {
        this(-1);
    }

    public EmbroideryColor(long id) {
        super(id);
    }
}
