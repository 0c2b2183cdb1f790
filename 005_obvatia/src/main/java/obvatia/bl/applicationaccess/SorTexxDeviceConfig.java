/*
 * Serializable bean for a device configuration with an ID, a code, a description and a list of
 * workstations. It does not extend PersistentObject, so its ID is set through setID.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.List;

public class SorTexxDeviceConfig implements Serializable {
    private long iD;
    private String code;
    private String description;
    /**
     * Stored by reference and null until set.
     */
    private List<Workstation> workstations;

    public long getID() {
        return iD;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Workstation> getWorkstations() {
        return workstations;
    }

    public void setWorkstations(List<Workstation> workstations) {
        this.workstations = workstations;
    }
}
