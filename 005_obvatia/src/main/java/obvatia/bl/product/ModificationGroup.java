package obvatia.bl.product;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairType;

public class ModificationGroup extends PersistentObject {

    private String code;
    private List<Modification> modifications;
    private RepairType repairType;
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

    public List<Modification> getModifications() {
        return modifications;
    }

    public RepairType getRepairType() {
        return repairType;
    }

    public RepairType getRepairTypeCOG() {
        return repairTypeCOG;
    }

    public Flag getUnconfirmedFlag() {
        return unconfirmedFlag;
    }
}
