/*
 * Reply payload pairing an error code string with one MatCarryUnitDTO; both are filled through
 * setters and, with field visibility ANY, written by Jackson straight from the private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoadMCUAsExtraUnitResponse implements Serializable {

    private String errorCode;
    private MatCarryUnitDTO matCarryUnitDTO;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMatCarryUnitDTO(MatCarryUnitDTO matCarryUnitDTO) {
        this.matCarryUnitDTO = matCarryUnitDTO;
    }
}
