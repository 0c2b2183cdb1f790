/*
 * Response for a bulk-packing line: an error code, a route-finished flag and a list of
 * BPARouteControlBulkPacking rows. The flag and the list have no getters, but they still reach the
 * JSON because field visibility is ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPABulkPackingLineReponseDTO implements Serializable {

    private String errorCode;
    private boolean routeFinished;
    private List<BPARouteControlBulkPacking> rcBulkPackingList;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRouteFinished(boolean routeFinished) {
        this.routeFinished = routeFinished;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list appear in the response.
     */
    public void setRcBulkPackingList(List<BPARouteControlBulkPacking> rcBulkPackingList) {
        this.rcBulkPackingList = rcBulkPackingList;
    }
}
