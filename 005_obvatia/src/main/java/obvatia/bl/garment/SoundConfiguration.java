package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SoundConfiguration extends PersistentObject {

    public SoundConfiguration() {
        this(-1);
    }

    public SoundConfiguration(long id) {
        super(id);
    }
}
