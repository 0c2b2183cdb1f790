package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductSizeSettings extends PersistentObject {

    private Integer packingAmount;

    public PlantProductSizeSettings() {
        this(-1);
    }

    public PlantProductSizeSettings(long id) {
        super(id);
    }

    public Integer getPackingAmount() {
        return packingAmount;
    }

    public void setPackingAmount(Integer packingAmount) {
        this.packingAmount = packingAmount;
    }
}
