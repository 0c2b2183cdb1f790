package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CharacteristicsTemplate extends PersistentObject {

    public CharacteristicsTemplate() {
        this(-1);
    }

    public CharacteristicsTemplate(long id) {
        super(id);
    }
}
