/*
 * Links one Plant to one Product and holds no other data; both references stay null until set, and
 * the no-argument constructor passes -1 as the id.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProduct extends PersistentObject {
    private Plant plant;
    private Product product;

    public PlantProduct() {
        this(-1);
    }

    public PlantProduct(long id) {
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
}
