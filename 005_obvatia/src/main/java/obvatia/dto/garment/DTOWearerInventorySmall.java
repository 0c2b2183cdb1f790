/*
 * Gives a reduced view of one wearer inventory entry: its wearer employment, product, size
 * definition and finishing method, with the id held by PersistentObject and -1 passed by the
 * no-arg constructor.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOWearerInventorySmall extends PersistentObject {

    /**
     * References the whole DTOWearerEmploymentSmall rather than only its ID, and stays null until
     * set.
     */
    private DTOWearerEmploymentSmall wearerEmployment;
    /**
     * The three coded references start null.
     */
    private DTOCode finishingMethod;
    private DTOCode product;
    private DTOCode sizeDefinition;

    public DTOWearerInventorySmall() {
        this(-1);
    }

    public DTOWearerInventorySmall(long id) {
        super(id);
    }

    public DTOWearerEmploymentSmall getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(DTOWearerEmploymentSmall wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public DTOCode getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(DTOCode finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public DTOCode getProduct() {
        return product;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public DTOCode getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(DTOCode sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
