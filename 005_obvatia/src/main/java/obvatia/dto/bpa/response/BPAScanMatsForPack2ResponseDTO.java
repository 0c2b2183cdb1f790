package obvatia.dto.bpa.response;

import java.io.Serializable;

public class BPAScanMatsForPack2ResponseDTO implements Serializable {

    private String errorCode;
    private long uniqueItemID;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }
}
