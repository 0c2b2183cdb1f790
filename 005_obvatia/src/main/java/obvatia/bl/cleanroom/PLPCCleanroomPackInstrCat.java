package obvatia.bl.cleanroom;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PLPCCleanroomPackInstrCat extends PersistentObject implements IPOChild {

    public PLPCCleanroomPackInstrCat() {
        this(-1);
    }

    public PLPCCleanroomPackInstrCat(long id) {
        super(id);
    }
}
