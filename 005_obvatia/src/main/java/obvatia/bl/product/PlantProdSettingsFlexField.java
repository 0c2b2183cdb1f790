/*
 * Stores two free-text fields for one plant and product pair, with the Plant and the Product held
 * as object references.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProdSettingsFlexField extends PersistentObject {
    /**
     * Nothing here enforces a single record per plant and product pair.
     */
    private Plant plant;
    private Product product;
    /**
     * Both flex fields are plain strings with no format rules here; they are null until set and
     * are read back exactly as stored.
     */
    private String flexField1;
    private String flexField2;

    public PlantProdSettingsFlexField() {
        this(-1);
    }

    public PlantProdSettingsFlexField(long id) {
        super(id);
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getFlexField1() {
        return flexField1;
    }

    public void setFlexField1(String flexField1) {
        this.flexField1 = flexField1;
    }

    public String getFlexField2() {
        return flexField2;
    }

    public void setFlexField2(String flexField2) {
        this.flexField2 = flexField2;
    }
}
