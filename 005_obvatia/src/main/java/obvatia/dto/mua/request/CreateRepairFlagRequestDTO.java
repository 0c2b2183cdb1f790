/*
 * Request body asking for a repair flag on one unique item. Jackson sets the three fields from
 * JSON through field access, and code reads them only through the getters.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.bl.scan.RepairType;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CreateRepairFlagRequestDTO implements Serializable {

    private RepairType repairType;
    private String repairDescription;
    private long uniqueItemID;

    public RepairType getRepairType() {
        return repairType;
    }

    public String getRepairDescription() {
        return repairDescription;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }
}
