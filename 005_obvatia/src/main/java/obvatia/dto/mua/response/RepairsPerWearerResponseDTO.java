package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RepairsPerWearerResponseDTO implements Serializable {

    private boolean muaUniqueItemRepairsDTOs;

    public void setMuaUniqueItemRepairsDTOs(boolean muaUniqueItemRepairsDTOs) {
        this.muaUniqueItemRepairsDTOs = muaUniqueItemRepairsDTOs;
    }
}
