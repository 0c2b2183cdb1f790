package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ClientFinishingMethod extends PersistentObject implements IPOChild {

    public ClientFinishingMethod() {
        this(-1);
    }

    public ClientFinishingMethod(long id) {
        super(id);
    }
}
