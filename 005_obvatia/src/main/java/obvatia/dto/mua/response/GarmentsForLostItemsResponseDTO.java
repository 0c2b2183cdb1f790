package obvatia.dto.mua.response;

import java.io.Serializable;
import java.util.List;

public class GarmentsForLostItemsResponseDTO implements Serializable {

    private List<GarmentPerWearerDTO> garmentsPerWearer;

    public void setGarmentsPerWearer(List<GarmentPerWearerDTO> garmentsPerWearer) {
        this.garmentsPerWearer = garmentsPerWearer;
    }
}
