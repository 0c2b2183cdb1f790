package obvatia.dto.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;

public class DTOPhaseOutWearerInventory extends PersistentObject {

    private WearerInventory phaseInWearerInventory;
    private WearerInventory phaseOutWearerInventory;
    private SizeDefinition productConversionSize;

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

    public SizeDefinition getProductConversionSize() {
        return productConversionSize;
    }

    public void setProductConversionSize(SizeDefinition productConversionSize) {
        this.productConversionSize = productConversionSize;
    }
}
