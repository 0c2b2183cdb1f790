/*
 * Response to a logo-mat scan: an error code, a scan type held as a long, and a mat ID code
 * string. The last two fields are set-only and serialized through field access. A scan type that
 * is never set stays 0.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanCustomerLogoMatResponseDTO implements Serializable {

    private String errorCode;
    private long scanType;
    private String matIdCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setScanType(long scanType) {
        this.scanType = scanType;
    }

    public void setMatIdCode(String matIdCode) {
        this.matIdCode = matIdCode;
    }
}
