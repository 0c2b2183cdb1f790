/*
 * Describes one wearer employment for JSON transfer: the wearer, name, function and distribution
 * point, together with that wearer's inventory rows.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseWearerEmploymentDTO implements Serializable {

    private long id;
    private long wearerId;
    private String wearerName;
    private String wearerFunction;
    private long distributionPointId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setWearerFunction(String wearerFunction) {
        this.wearerFunction = wearerFunction;
    }

    public void setDistributionPointId(long distributionPointId) {
        this.distributionPointId = distributionPointId;
    }

    /**
     * Created empty with each instance and never replaced, since it is final and has no setter.
     * getWearerInventories returns this live list, so callers add rows to it directly.
     */
    private final List<ItemDispenseWearerInventoryDTO> wearerInventories = new ArrayList<>();

    public List<ItemDispenseWearerInventoryDTO> getWearerInventories() {
        return wearerInventories;
    }
}
