package obvatia.dto.mua.response;

import com.inet.error.ErrorCode;
import java.io.Serializable;

public class MUABasicResponseDTO implements Serializable {

    private ErrorCode errorCode;

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
