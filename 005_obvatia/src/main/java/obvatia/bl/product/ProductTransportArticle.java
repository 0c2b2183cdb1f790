/*
 * Ties a product in a given size at a plant to a transport article, together with a quantity limit
 * and a maxCart flag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.customer.TransportArticle;

public class ProductTransportArticle extends PersistentObject {
    private Plant plant;
    private Product product;
    private SizeDefinition sizeDefinition;
    private TransportArticle transportArticle;
    /**
     * Primitive int, so it reads 0 until set; the setter accepts any value, including negatives.
     */
    private int maxQuantity;
    /**
     * Stored independently of maxQuantity; nothing here ties one to the other.
     */
    private boolean maxCart;

    /**
     * Chains to the id constructor with -1; the four references stay null until their setters are
     * called.
     */
    public ProductTransportArticle() {
        this(-1);
    }

    public ProductTransportArticle(long id) {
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

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public TransportArticle getTransportArticle() {
        return transportArticle;
    }

    public void setTransportArticle(TransportArticle transportArticle) {
        this.transportArticle = transportArticle;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public boolean isMaxCart() {
        return maxCart;
    }

    public void setMaxCart(boolean maxCart) {
        this.maxCart = maxCart;
    }
}
