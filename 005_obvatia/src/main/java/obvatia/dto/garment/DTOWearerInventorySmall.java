package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWearerInventorySmall implements Serializable {

    private DTOWearerEmploymentSmall wearerEmployment;

    public void setWearerEmployment(DTOWearerEmploymentSmall wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
