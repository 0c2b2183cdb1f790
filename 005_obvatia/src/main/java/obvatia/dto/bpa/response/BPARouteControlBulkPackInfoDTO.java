/*
 * Summary of a route's bulk-packing context: a route code, a route day string and a bulk-packing
 * line ID. It is nested inside BPAScanMatResponseDTO. Its set-only fields are serialized through
 * field access.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPARouteControlBulkPackInfoDTO implements Serializable {

    private String routeCode;
    private String routeDay;
    private long bulkPackingLineId;

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public void setRouteDay(String routeDay) {
        this.routeDay = routeDay;
    }

    public void setBulkPackingLineId(long bulkPackingLineId) {
        this.bulkPackingLineId = bulkPackingLineId;
    }
}
