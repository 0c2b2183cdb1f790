/*
 * Collects distribution point, delivery point, route and stop identifiers together with plant and
 * business-unit text. Values go in only through the setters and there are no getters. With field
 * visibility set to ANY, Jackson reads and writes the private fields directly, so the data leaves
 * the object through Jackson or Java serialization.
 */
package obvatia.dto.inwatec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOPackingNoteInfoForContainterStickerInAdvance implements Serializable {

    private long distributionPointID;
    private long deliveryPointID;
    private long routeID;
    private int routeStopNumber;
    private String plantName;
    private String plantPhoneNo;
    private String businessUnitDesc;

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    /**
     * routeStopNumber is an int, while routeID and the two point IDs are longs.
     */
    public void setRouteStopNumber(int routeStopNumber) {
        this.routeStopNumber = routeStopNumber;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public void setPlantPhoneNo(String plantPhoneNo) {
        this.plantPhoneNo = plantPhoneNo;
    }

    public void setBusinessUnitDesc(String businessUnitDesc) {
        this.businessUnitDesc = businessUnitDesc;
    }
}
