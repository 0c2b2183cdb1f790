package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RepairScanResponseDTO implements Serializable {

    private long uniqueItemID;
    private long idCode;
    private String productDescription;
    private String sizeDescription;

    private String errorCode;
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

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
