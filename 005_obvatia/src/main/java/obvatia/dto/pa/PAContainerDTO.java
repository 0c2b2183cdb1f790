/*
 * Setter-only Serializable record about a container. The caller fills it and Jackson writes it
 * straight from the private fields. It mixes two java.util.Date fields with one time value held as
 * a plain long.
 */
package obvatia.dto.pa;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PAContainerDTO implements Serializable {

    private String primaryID;
    private long lastNoteNumber;
    private String pnStatus;
    private Date dateActive;
    private Date dateInactive;
    private long pNPlantDepartmentID;
    private String employeeName;

    /**
     * dnTimestamp is a long, not a Date, so Jackson writes it as a bare number whose unit is set
     * by whoever fills it. It is 0 if never set.
     */
    private long dnTimestamp;
    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public void setLastNoteNumber(long lastNoteNumber) {
        this.lastNoteNumber = lastNoteNumber;
    }

    public void setPnStatus(String pnStatus) {
        this.pnStatus = pnStatus;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public void setPNPlantDepartmentID(long pNPlantDepartmentID) {
        this.pNPlantDepartmentID = pNPlantDepartmentID;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setDnTimestamp(long dnTimestamp) {
        this.dnTimestamp = dnTimestamp;
    }
}
