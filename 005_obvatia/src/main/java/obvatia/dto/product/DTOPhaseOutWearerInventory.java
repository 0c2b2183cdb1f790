/*
 * Holds a phase-in wearer inventory, a phase-out wearer inventory and a product conversion size as
 * a mutable PersistentObject, with a getter and setter for each. The no-arg constructor passes -1
 * as the id, and all three references stay null until set.
 */
package obvatia.dto.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.customer.ProductConversionSize;

public class DTOPhaseOutWearerInventory extends PersistentObject {

    /**
     * Both fields have the same WearerInventory type, so mixing up the phase-in and phase-out
     * setters still compiles but swaps their meaning.
     */
    private WearerInventory phaseInWearerInventory;
    private WearerInventory phaseOutWearerInventory;
    private ProductConversionSize productConversionSize;

    public DTOPhaseOutWearerInventory() {
        this(-1);
    }

    public DTOPhaseOutWearerInventory(long id) {
        super(id);
    }

    public WearerInventory getPhaseInWearerInventory() {
        return phaseInWearerInventory;
    }

    public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
        this.phaseInWearerInventory = phaseInWearerInventory;
    }

    public WearerInventory getPhaseOutWearerInventory() {
        return phaseOutWearerInventory;
    }

    public void setPhaseOutWearerInventory(WearerInventory phaseOutWearerInventory) {
        this.phaseOutWearerInventory = phaseOutWearerInventory;
    }

    public ProductConversionSize getProductConversionSize() {
        return productConversionSize;
    }

    public void setProductConversionSize(ProductConversionSize productConversionSize) {
        this.productConversionSize = productConversionSize;
    }
}
