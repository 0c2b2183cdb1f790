package obvatia.dto.eca.response;

import java.io.Serializable;

public class ECAProcessCountsResponseDTO implements Serializable {

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
