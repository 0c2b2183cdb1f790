package obvatia.dto.bpa.response;

import java.io.Serializable;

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
