package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class TouchScreenPage extends PersistentObject {

    public TouchScreenPage() {
        this(-1);
    }

    public TouchScreenPage(long id) {
        super(id);
    }
}
