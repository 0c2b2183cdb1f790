/*
 * Groups modifications under a code and links them to two RepairType references, repairType and
 * repairTypeCOG, and to a Flag held as the unconfirmed flag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairType;

import java.util.List;

public class ModificationGroup extends PersistentObject {

    private String code;
    /**
     * The getter and setter pass this same list through, so callers that change it change the
     * group; it stays null until setModifications is called.
     */
    private List<Modification> modifications;
    private RepairType repairType;
    /**
     * Independent of repairType; both may be null or point to the same RepairType.
     */
    private RepairType repairTypeCOG;
    private Flag unconfirmedFlag;

    public ModificationGroup() {
        this(-1);
    }

    public ModificationGroup(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<Modification> getModifications() {
        return modifications;
    }

    public void setModifications(List<Modification> modifications) {
        this.modifications = modifications;
    }

    public RepairType getRepairType() {
        return repairType;
    }

    public void setRepairType(RepairType repairType) {
        this.repairType = repairType;
    }

    public RepairType getRepairTypeCOG() {
        return repairTypeCOG;
    }

    public void setRepairTypeCOG(RepairType repairTypeCOG) {
        this.repairTypeCOG = repairTypeCOG;
    }

    public Flag getUnconfirmedFlag() {
        return unconfirmedFlag;
    }

    public void setUnconfirmedFlag(Flag unconfirmedFlag) {
        this.unconfirmedFlag = unconfirmedFlag;
    }
}
