/*
 * Names one combination of product, size definition and finishing method by three long ids,
 * alongside the id it inherits from PersistentObject. The class only stores these values and
 * declares no equality or lookup of its own, and each id reads 0 until its setter runs.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class DTOSQMaxItemInCirculation extends PersistentObject {

    private long finishingMethodId;
    private long productId;
    private long sizeDefinitionId;

    /**
     * Both constructors go through super(id), and this one passes -1.
     */
    public DTOSQMaxItemInCirculation() {
        this(-1);
    }

    public DTOSQMaxItemInCirculation(long id) {
        super(id);
    }

    public long getFinishingMethodId() {
        return finishingMethodId;
    }

    public void setFinishingMethodId(long finishingMethodId) {
        this.finishingMethodId = finishingMethodId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }
}
