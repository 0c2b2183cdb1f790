/*
 * Wraps a list of WearerInventoryDTO entries under the JSON name garmentsPerWearer. The setter
 * keeps the given list reference, and Jackson serializes it through field access, as null when it
 * was never set.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import obvatia.dto.mua.response.WearerInventoryDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentsPerWearerResponseDTO implements Serializable {

    private List<WearerInventoryDTO> garmentsPerWearer;

    public void setGarmentsPerWearer(List<WearerInventoryDTO> garmentsPerWearer) {
        this.garmentsPerWearer = garmentsPerWearer;
    }
}
