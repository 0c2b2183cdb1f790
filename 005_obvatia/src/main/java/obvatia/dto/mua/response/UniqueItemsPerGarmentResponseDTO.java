package obvatia.dto.mua.response;

import java.io.Serializable;
import java.util.List;

public class UniqueItemsPerGarmentResponseDTO implements Serializable {

    private List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment;

    public void setUniqueItemsPerGarment(List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment) {
        this.uniqueItemsPerGarment = uniqueItemsPerGarment;
    }
}
