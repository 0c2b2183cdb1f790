package obvatia.dto.garment;

import java.io.Serializable;
import obvatia.bl.garment.Locker;

public class DTOWearerEmployment implements Serializable {

    private DTOWearerInventorySmall dtoWearerInventorySmall;
    private Locker lockerObj;
    private short sequenceNumber;

    public void setDtoWearerInventorySmall(DTOWearerInventorySmall dtoWearerInventorySmall) {
        this.dtoWearerInventorySmall = dtoWearerInventorySmall;
    }

    public void setLockerObj(Locker lockerObj) {
        this.lockerObj = lockerObj;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
