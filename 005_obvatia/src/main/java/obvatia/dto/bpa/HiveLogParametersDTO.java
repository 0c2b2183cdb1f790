/*
 * Groups route control and bulk packing IDs, a plant code, an int type and a unique item ID into
 * one object, with a getter and setter for each.
 */
package obvatia.dto.bpa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, whether or not a
 * matching getter or setter exists.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HiveLogParametersDTO implements Serializable {

    private long routeControlID;
    private long routeControlBulkPackingID;
    private String plantCode;
    /**
     * Plain int with no range check.
     */
    private int type;
    private long uniqueItemID;

    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public long getRouteControlBulkPackingID() {
        return routeControlBulkPackingID;
    }

    public void setRouteControlBulkPackingID(long routeControlBulkPackingID) {
        this.routeControlBulkPackingID = routeControlBulkPackingID;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }
}
