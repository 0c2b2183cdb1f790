package obvatia.dto.bpa.request;

import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

public class BPAReturnQtyProductRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long stockLocationId;
    private long stockRoomId;
    private long productId;
    private long sizeDefinitionId;

    public RestMobileDeviceInfoDTO getRestMobileDeviceInfoDTO() {
        return restMobileDeviceInfoDTO;
    }

    public long getStockLocationId() {
        return stockLocationId;
    }

    public long getStockRoomId() {
        return stockRoomId;
    }

    public long getProductId() {
        return productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }
}
