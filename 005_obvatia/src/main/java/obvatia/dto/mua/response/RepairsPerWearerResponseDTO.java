/*
 * Wraps a wearer's list of UniqueItemRepairDTO entries. Jackson writes it under the field name
 * muaUniqueItemRepairsDTOs, which any client reading the JSON must match.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RepairsPerWearerResponseDTO implements Serializable {

    private List<UniqueItemRepairDTO> muaUniqueItemRepairsDTOs;

    public void setMuaUniqueItemRepairsDTOs(List<UniqueItemRepairDTO> muaUniqueItemRepairsDTOs) {
        this.muaUniqueItemRepairsDTOs = muaUniqueItemRepairsDTOs;
    }
}
