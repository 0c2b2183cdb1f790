package obvatia.dto.ra;

import java.io.Serializable;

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
