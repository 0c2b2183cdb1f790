package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSQMaxItemInCirculation implements Serializable {

    private long finishingMethodId;
    private long productId;
    private long sizeDefinitionId;

    public long getFinishingMethodId() {
        return finishingMethodId;
    }

    public long getProductId() {
        return productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }
}
