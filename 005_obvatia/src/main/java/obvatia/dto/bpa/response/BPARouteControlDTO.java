/*
 * One route control in a route list. It holds the route control ID, invoice-generation status,
 * route number, code and description, depot description, packed percentage, bulk-packing status
 * and user name, and a packing deadline. The class has setters only, and Jackson serializes every
 * private field directly because field visibility is ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPARouteControlDTO implements Serializable {

    private long routeControlId;
    private int invoicesGeneratedStatus;
    private int routeNumber;
    private String routeCode;
    private String routeDescription;
    private String depotDescription;
    /**
     * Held as a short, so it only fits values from -32768 to 32767. Callers must cast an int
     * percentage, for example (short) 75.
     */
    private short packedPercent;
    private int bulkPackingStatus;
    private String bulkPackingUserName;

    /**
     * Stored as a plain int rather than a date type, and passed through unchanged.
     */
    private int packingDeadline;
    public void setRouteControlId(long routeControlId) {
        this.routeControlId = routeControlId;
    }

    public void setInvoicesGeneratedStatus(int invoicesGeneratedStatus) {
        this.invoicesGeneratedStatus = invoicesGeneratedStatus;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setDepotDescription(String depotDescription) {
        this.depotDescription = depotDescription;
    }

    public void setPackedPercent(short packedPercent) {
        this.packedPercent = packedPercent;
    }

    public void setBulkPackingStatus(int bulkPackingStatus) {
        this.bulkPackingStatus = bulkPackingStatus;
    }

    public void setBulkPackingUserName(String bulkPackingUserName) {
        this.bulkPackingUserName = bulkPackingUserName;
    }

    public void setPackingDeadline(int packingDeadline) {
        this.packingDeadline = packingDeadline;
    }
}
