package obvatia.dto.mua.response;

import java.io.Serializable;
import java.util.List;
import obvatia.dto.ra.WearerInventoryDTO;

public class GarmentsPerWearerResponseDTO implements Serializable {

    private List<WearerInventoryDTO> garmentsPerWearer;

    public void setGarmentsPerWearer(List<WearerInventoryDTO> garmentsPerWearer) {
        this.garmentsPerWearer = garmentsPerWearer;
    }
}
