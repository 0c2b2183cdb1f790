package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CharacteristicCode extends PersistentObject {

    public CharacteristicCode() {
        this(-1);
    }

    public CharacteristicCode(long id) {
        super(id);
    }
}
