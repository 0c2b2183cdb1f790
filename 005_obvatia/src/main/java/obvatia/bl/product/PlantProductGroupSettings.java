/*
 * A persistent record pairing a Plant with a ProductGroup and nothing else; both references start
 * null, the setters store them as given, and the no-argument constructor passes -1 to the id
 * constructor.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProductGroupSettings extends PersistentObject {

    private Plant plant;
    private ProductGroup productGroup;

    public PlantProductGroupSettings() {
        this(-1);
    }

    public PlantProductGroupSettings(long id) {
        super(id);
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }
}
