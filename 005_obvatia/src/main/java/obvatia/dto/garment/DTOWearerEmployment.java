/*
 * Links a wearer to an employment record holding the wearer, the department per distribution
 * point, a locker, a sequence number and a small inventory view, with the id kept in
 * PersistentObject. The no-arg constructor passes -1 to the id constructor.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Locker;
import obvatia.dto.DTONumber;

public class DTOWearerEmployment extends PersistentObject {

    private DTOWearerInventorySmall dtoWearerInventorySmall;
    private Locker lockerObj;
    /**
     * A short, so the value is limited to -32768 through 32767, and an int argument needs a cast
     * before it reaches the setter.
     */
    private short sequenceNumber;
    private DTONumber DTODeptPerDistributionPoint;
    /**
     * This field has the same name as its type. Inside this class, the simple name DTOWearer used
     * as an expression refers to the field.
     */
    private DTOWearer DTOWearer;

    public DTOWearerEmployment() {
        this(-1);
    }

    public DTOWearerEmployment(long id) {
        super(id);
    }

    public DTOWearerInventorySmall getDtoWearerInventorySmall() {
        return dtoWearerInventorySmall;
    }

    public void setDtoWearerInventorySmall(DTOWearerInventorySmall dtoWearerInventorySmall) {
        this.dtoWearerInventorySmall = dtoWearerInventorySmall;
    }

    public Locker getLockerObj() {
        return lockerObj;
    }

    public void setLockerObj(Locker lockerObj) {
        this.lockerObj = lockerObj;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public DTONumber getDTODeptPerDistributionPoint() {
        return DTODeptPerDistributionPoint;
    }

    public void setDTODeptPerDistributionPoint(DTONumber DTODeptPerDistributionPoint) {
        this.DTODeptPerDistributionPoint = DTODeptPerDistributionPoint;
    }

    public DTOWearer getDTOWearer() {
        return DTOWearer;
    }

    public void setDTOWearer(DTOWearer DTOWearer) {
        this.DTOWearer = DTOWearer;
    }
}
