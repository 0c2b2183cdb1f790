package obvatia.dto.tla.response;

import com.inet.error.ErrorCode;
import java.io.Serializable;

public class TLAMarkReadyForTransferResponseDTO implements Serializable {

    private ErrorCode errorCode;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
