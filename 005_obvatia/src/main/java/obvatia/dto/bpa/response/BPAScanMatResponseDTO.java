/*
 * Response to an item scan. It holds an error code, the unique item ID, customer and product
 * strings, the current route control ID and active stock location ID, a nested
 * BPARouteControlBulkPackInfoDTO, a pool-item flag, a logo-mat status description, a section and a
 * location. Only errorCode can be read back in Java. Jackson serializes the set-only fields
 * directly because field visibility is ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAScanMatResponseDTO implements Serializable {

    private String errorCode;
    private long uniqueItemId;
    private String customer;
    private String product;
    private long currentRouteControlID;
    private long activeStockLocationId;
    /**
     * Serialized as its own nested JSON object. It stays null unless setRouteControlBulkPackInfo
     * is called.
     */
    private BPARouteControlBulkPackInfoDTO routeControlBulkPackInfo;
    /**
     * Defaults to false, so a response built without calling setScanPoolItem reports a non-pool
     * item.
     */
    private boolean scanPoolItem;
    private String logoMatStatusDesc;
    private String section;
    private String location;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setCurrentRouteControlID(long currentRouteControlID) {
        this.currentRouteControlID = currentRouteControlID;
    }

    public void setActiveStockLocationId(long activeStockLocationId) {
        this.activeStockLocationId = activeStockLocationId;
    }

    public void setRouteControlBulkPackInfo(BPARouteControlBulkPackInfoDTO routeControlBulkPackInfo) {
        this.routeControlBulkPackInfo = routeControlBulkPackInfo;
    }

    public void setScanPoolItem(boolean scanPoolItem) {
        this.scanPoolItem = scanPoolItem;
    }

    public void setLogoMatStatusDesc(String logoMatStatusDesc) {
        this.logoMatStatusDesc = logoMatStatusDesc;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
