/*
 * Carries one product's id, description, image and packing sequence for JSON transfer, with
 * setters only.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * With field visibility ANY, Jackson serializes the private fields directly, which is how these
 * values leave the object without any getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseProductDTO implements Serializable {

    private long id;
    private String description;
    private String image;
    private int packingSequence;

    public void setId(long id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }
}
