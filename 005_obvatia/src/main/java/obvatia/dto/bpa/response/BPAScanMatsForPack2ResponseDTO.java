/*
 * Response holding an error code and the unique item ID of a scanned item. The ID has no getter,
 * is serialized through field access, and stays 0 unless set.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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
