package obvatia.rest.printing.dtos;

import com.inet.error.ErrorCode;
import java.io.Serializable;

public class PrinterResponseDTO implements Serializable {

    private ErrorCode errorCode;

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
