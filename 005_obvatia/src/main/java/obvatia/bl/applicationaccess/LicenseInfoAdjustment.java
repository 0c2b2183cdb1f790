/*
 * A serializable value pairing a plant code with a module code and an added flag. Unlike the
 * persistent records here it has no id constructor.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LicenseInfoAdjustment implements Serializable {
    private String plantCode;
    private String moduleCode;
    private boolean added;

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
