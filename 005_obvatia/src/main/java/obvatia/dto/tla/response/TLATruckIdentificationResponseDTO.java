package obvatia.dto.tla.response;

import java.io.Serializable;

public class TLATruckIdentificationResponseDTO implements Serializable {

    private String errorCode;
    private String truckDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }
}
