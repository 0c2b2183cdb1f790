/*
 * Response for returned items: an error code, a list of BPAReturnProductDTO entries, a stock room
 * ID, a stock room location ID and a location string. Every field except errorCode is set-only and
 * reaches the JSON through field visibility ANY. IDs that are never set stay 0, and the list and
 * the strings stay null.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAReturnItemsResponseDTO implements Serializable {

    private String errorCode;
    private List<BPAReturnProductDTO> returnProducts;
    private long stockRoomLocationId;
    private long stockRoomId;
    private String location;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setReturnProducts(List<BPAReturnProductDTO> returnProducts) {
        this.returnProducts = returnProducts;
    }

    public void setStockRoomLocationId(long stockRoomLocationId) {
        this.stockRoomLocationId = stockRoomLocationId;
    }

    public void setStockRoomId(long stockRoomId) {
        this.stockRoomId = stockRoomId;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
