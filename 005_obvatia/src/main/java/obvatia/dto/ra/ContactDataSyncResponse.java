package obvatia.dto.ra;

import java.io.Serializable;

public class ContactDataSyncResponse implements Serializable {

    private String errorCode;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
