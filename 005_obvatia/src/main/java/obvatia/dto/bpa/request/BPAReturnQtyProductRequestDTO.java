/*
 * Request body naming a stock location, stockroom, product and size definition with a returned
 * quantity, plus device info, exposed through getters only.
 */
package obvatia.dto.bpa.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.dto.rest.RestMobileDeviceInfoDTO;

/**
 * Jackson binds the private fields directly, so no setters are needed.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAReturnQtyProductRequestDTO implements Serializable {

    private RestMobileDeviceInfoDTO restMobileDeviceInfoDTO;
    private long stockLocationId;
    private long stockRoomId;
    private long productId;
    private long sizeDefinitionId;
    /**
     * Int quantity is taken as sent; it reads 0 when absent and has no sign check here.
     */
    private int quantityReturned;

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

    public int getQuantityReturned() {
        return quantityReturned;
    }
}
