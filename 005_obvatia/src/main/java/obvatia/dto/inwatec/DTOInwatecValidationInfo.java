/*
 * Collects packing note, workstation and weighing category facts for a plant department and plant,
 * for JSON transfer. These include ids, whether each item is defined where expected, status values
 * and workstation options. Setters fill most fields, while only plantDepartmentID and plantID have
 * getters, so those two can be set only when Jackson fills the private fields through field
 * visibility ANY.
 */
package obvatia.dto.inwatec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOInwatecValidationInfo implements Serializable {

    /**
     * Only read in Java; with no setter or constructor, it holds 0 unless a JSON read sets the
     * field.
     */
    private long plantDepartmentID;
    private long packingNoteID;
    private boolean packingNoteDefinedOnPlantDep;
    private boolean packingNoteProcessedByBU;
    /**
     * Status is held as a String here, while previousExternalPackingStatus is an int; this class
     * neither compares nor converts the two.
     */
    private String packingNoteStatus;
    private int previousExternalPackingStatus;
    /**
     * Same pattern as plantDepartmentID: a getter only, so 0 unless Jackson sets the field.
     */
    private long plantID;
    private long workstationID;
    private boolean workstationDefinedOnPlant;
    private boolean workstationPrintContainerSticker;
    private boolean workstationDelNoteRecordWeight;
    private boolean workstationAllowScanContainers;
    private String defaultWeighingCategCode;
    /**
     * An int, whereas the other id fields here are longs; the class stores
     * defaultWeighingCategCode alongside it without tying the two together.
     */
    private int weighingCategoryID;
    private boolean workstationDefinedOnPlantDep;

    public long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public void setPackingNoteDefinedOnPlantDep(boolean packingNoteDefinedOnPlantDep) {
        this.packingNoteDefinedOnPlantDep = packingNoteDefinedOnPlantDep;
    }

    public void setPackingNoteProcessedByBU(boolean packingNoteProcessedByBU) {
        this.packingNoteProcessedByBU = packingNoteProcessedByBU;
    }

    public void setPackingNoteStatus(String packingNoteStatus) {
        this.packingNoteStatus = packingNoteStatus;
    }

    public void setPreviousExternalPackingStatus(int previousExternalPackingStatus) {
        this.previousExternalPackingStatus = previousExternalPackingStatus;
    }

    public long getPlantID() {
        return plantID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    public void setWorkstationDefinedOnPlant(boolean workstationDefinedOnPlant) {
        this.workstationDefinedOnPlant = workstationDefinedOnPlant;
    }

    public void setWorkstationPrintContainerSticker(boolean workstationPrintContainerSticker) {
        this.workstationPrintContainerSticker = workstationPrintContainerSticker;
    }

    public void setWorkstationDelNoteRecordWeight(boolean workstationDelNoteRecordWeight) {
        this.workstationDelNoteRecordWeight = workstationDelNoteRecordWeight;
    }

    public void setWorkstationAllowScanContainers(boolean workstationAllowScanContainers) {
        this.workstationAllowScanContainers = workstationAllowScanContainers;
    }

    public void setDefaultWeighingCategCode(String defaultWeighingCategCode) {
        this.defaultWeighingCategCode = defaultWeighingCategCode;
    }

    public void setWeighingCategoryID(int weighingCategoryID) {
        this.weighingCategoryID = weighingCategoryID;
    }

    public void setWorkstationDefinedOnPlantDep(boolean workstationDefinedOnPlantDep) {
        this.workstationDefinedOnPlantDep = workstationDefinedOnPlantDep;
    }
}
