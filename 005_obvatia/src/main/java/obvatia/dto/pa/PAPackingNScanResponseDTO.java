/*
 * Setter-only Serializable reply to a packing scan, which Jackson writes from its private fields.
 * It pairs a status string and an error code with context values and a packingNote flag.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PAPackingNScanResponseDTO implements Serializable {

    private String status;
    private long plantDepartmentID;
    private String transportArticle;
    private String employeeName;
    private String defaultContainerNumber;
    /**
     * errorCode is separate from status. It stays null when never set, and Jackson's default
     * settings write it out as null.
     */
    private String errorCode;
    private boolean packingNote;

    /**
     * Held as a raw long, so it is serialized as a plain number.
     */
    private long dnTimestamp;
    public void setStatus(String status) {
        this.status = status;
    }

    public void setPlantDepartmentID(long plantDepartmentID) {
        this.plantDepartmentID = plantDepartmentID;
    }

    public void setTransportArticle(String transportArticle) {
        this.transportArticle = transportArticle;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setDefaultContainerNumber(String defaultContainerNumber) {
        this.defaultContainerNumber = defaultContainerNumber;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setPackingNote(boolean packingNote) {
        this.packingNote = packingNote;
    }

    public void setDnTimestamp(long dnTimestamp) {
        this.dnTimestamp = dnTimestamp;
    }
}
