package obvatia.dto.tla.response;

import java.io.Serializable;

public class TLAValidateFinishTruckLoadingResponseDTO implements Serializable {

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
