/*
 * Wraps the list of UniqueItemsPerWearerInventoryDTO entries for one garment. The setter stores
 * the given list reference, and Jackson writes the list from the field.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueItemsPerGarmentResponseDTO implements Serializable {

    private List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment;

    public void setUniqueItemsPerGarment(List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment) {
        this.uniqueItemsPerGarment = uniqueItemsPerGarment;
    }
}
