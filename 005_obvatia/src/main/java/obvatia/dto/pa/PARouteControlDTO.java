/*
 * One route control entry for a plant department, with route, packing day, percentages, a deadline
 * and rejected note numbers. plantDepartmentId and packingNoteNumbersRejected have getters but no
 * setters. They keep their defaults unless filled from JSON through the private fields.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PARouteControlDTO implements Serializable {

    private long routeControlId;
    private long plantDepartmentId;
    private long routeNumber;
    private String routeDescription;
    private int packingDay;
    private int packedPercent;
    private int parkedPercent;

    /**
     * The rejected note numbers arrive as one String, not a list.
     */
    private String packingNoteNumbersRejected;
    /**
     * An int here, while PAPackingNoteDTO keeps its deadline as a long.
     */
    private int packingDeadline;
    public long getRouteControlId() {
        return routeControlId;
    }

    public void setRouteControlId(long routeControlId) {
        this.routeControlId = routeControlId;
    }

    public long getPlantDepartmentId() {
        return plantDepartmentId;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setPackingDay(int packingDay) {
        this.packingDay = packingDay;
    }

    public void setPackedPercent(int packedPercent) {
        this.packedPercent = packedPercent;
    }

    public void setParkedPercent(int parkedPercent) {
        this.parkedPercent = parkedPercent;
    }

    public String getPackingNoteNumbersRejected() {
        return packingNoteNumbersRejected;
    }

    public void setPackingDeadline(int packingDeadline) {
        this.packingDeadline = packingDeadline;
    }
}
