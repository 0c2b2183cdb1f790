/*
 * Response to a location scan, holding an error code and an active stock location ID. The ID is
 * set-only, is serialized through field access, and stays 0 when not set.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanHiveLocationResponsetDTO implements Serializable {

    private String errorCode;
    private long activeStockLocationId;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setActiveStockLocationId(long activeStockLocationId) {
        this.activeStockLocationId = activeStockLocationId;
    }
}
