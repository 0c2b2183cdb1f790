/*
 * Describes one unique item for JSON transfer: its id, two identifier strings, product, size
 * definition, wash count and related customer. Only id and sizeDefinitionId have getters; Jackson
 * reaches the rest through field visibility ANY.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseUniqueItemDTO implements Serializable {

    private long id;
    private String primaryId;
    private String secondaryId;
    private long productId;
    private long sizeDefinitionId;
    /**
     * An int count; nothing here stops it from being negative or checks it against any limit.
     */
    private int washes;
    /**
     * Primitive long, so an unset customer reads as 0, not null.
     */
    private long relatedCustomerId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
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

    public void setWashes(int washes) {
        this.washes = washes;
    }

    public void setRelatedCustomerId(long relatedCustomerId) {
        this.relatedCustomerId = relatedCustomerId;
    }
}
