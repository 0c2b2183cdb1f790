package obvatia.dto.mua.response;

import com.inet.error.ErrorCode;
import java.io.Serializable;

public class RepairScanResponseDTO implements Serializable {

    private ErrorCode errorCode;
    private long uniqueItemID;
    private long idCode;
    private String productDescription;
    private String sizeDescription;

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }

    public void setIdCode(long idCode) {
        this.idCode = idCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }
}
