/*
 * Persistent record that pairs a WearerInventory with a ProductConversionSize. Both references
 * start null and are only stored and returned, never checked or derived.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionSize;

public class PhaseOutWearerInventory extends PersistentObject {

    private WearerInventory phaseInWearerInventory;
    private ProductConversionSize productConversionSize;

    public PhaseOutWearerInventory() {
        this(-1);
    }

    public PhaseOutWearerInventory(long id) {
        super(id);
    }

    /**
     * Both getters return the stored objects themselves, so changes made through them show on this
     * record.
     */
    public WearerInventory getPhaseInWearerInventory() {
        return phaseInWearerInventory;
    }

    public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
        this.phaseInWearerInventory = phaseInWearerInventory;
    }

    public ProductConversionSize getProductConversionSize() {
        return productConversionSize;
    }

    public void setProductConversionSize(ProductConversionSize productConversionSize) {
        this.productConversionSize = productConversionSize;
    }
}
