/*
 * Wraps a list of GarmentPerWearerDTO entries. The setter keeps the list reference it is given,
 * and Jackson writes the list from the field, as null if it was never set.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentsForLostItemsResponseDTO implements Serializable {

    private List<GarmentPerWearerDTO> garmentsPerWearer;

    public void setGarmentsPerWearer(List<GarmentPerWearerDTO> garmentsPerWearer) {
        this.garmentsPerWearer = garmentsPerWearer;
    }
}
