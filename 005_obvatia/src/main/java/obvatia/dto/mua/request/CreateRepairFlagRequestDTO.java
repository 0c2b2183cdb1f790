package obvatia.dto.mua.request;

import java.io.Serializable;
import obvatia.bl.scan.RepairType;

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
