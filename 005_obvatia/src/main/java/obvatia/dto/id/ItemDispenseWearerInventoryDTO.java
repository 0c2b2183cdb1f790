/*
 * Holds one wearer inventory row, a product and size definition with a maximum quantity, for JSON
 * transfer. Only productId and sizeDefinitionId can be read in Java; the rest reach JSON through
 * field visibility ANY.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseWearerInventoryDTO implements Serializable {

    private long id;
    private long productId;
    private long sizeDefinitionId;
    /**
     * Stored as given; no lower bound is enforced.
     */
    private int maxInventory;

    public void setId(long id) {
        this.id = id;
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

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }
}
