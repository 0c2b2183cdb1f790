package obvatia.dto.bpa.response;

import java.io.Serializable;

public class BPACompletePackingResponseDTO implements Serializable {

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
