package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProdSettingsFlexField extends PersistentObject {

    public PlantProdSettingsFlexField() {
        this(-1);
    }

    public PlantProdSettingsFlexField(long id) {
        super(id);
    }
}
