/*
 * Ties a plant, a product and a size definition to one nullable packing amount, kept as plain
 * get/set values with no checks and no links back from the referenced objects.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantProductSizeSettings extends PersistentObject {

    /**
     * An Integer here but a short on Product, so copying across needs care: null has no short
     * form, and narrowing 40000 to short gives -25536.
     */
    private Integer packingAmount;
    private Plant plant;
    private Product product;
    private SizeDefinition sizeDefinition;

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

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
