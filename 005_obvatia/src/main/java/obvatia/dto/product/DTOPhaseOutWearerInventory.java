package obvatia.dto.product;

import java.io.Serializable;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;

public class DTOPhaseOutWearerInventory implements Serializable {

    private WearerInventory phaseInWearerInventory;
    private WearerInventory phaseOutWearerInventory;
    private SizeDefinition productConversionSize;

    public WearerInventory getPhaseInWearerInventory() {
        return phaseInWearerInventory;
    }

    public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
        this.phaseInWearerInventory = phaseInWearerInventory;
    }

    public void setPhaseOutWearerInventory(WearerInventory phaseOutWearerInventory) {
        this.phaseOutWearerInventory = phaseOutWearerInventory;
    }

    public void setProductConversionSize(SizeDefinition productConversionSize) {
        this.productConversionSize = productConversionSize;
    }
}
