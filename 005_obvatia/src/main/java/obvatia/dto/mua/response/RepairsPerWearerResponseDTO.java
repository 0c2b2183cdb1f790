package obvatia.dto.mua.response;

import java.io.Serializable;

public class RepairsPerWearerResponseDTO implements Serializable {

    private boolean muaUniqueItemRepairsDTOs;

    public void setMuaUniqueItemRepairsDTOs(boolean muaUniqueItemRepairsDTOs) {
        this.muaUniqueItemRepairsDTOs = muaUniqueItemRepairsDTOs;
    }
}
