/*
 * Carries one packing note: the customer number, search name and name, the note's id and number,
 * its production date and a remark. It is filled by setters and serialized by Jackson from its
 * private fields.
 */
package obvatia.dto.stackcheck;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOPackingNoteStackCheck implements Serializable {

    private long customerNumber;
    private String customerSearchName;
    private String customerName;
    private long iD;
    private long noteNumber;
    /**
     * productionDate is a java.util.Date, a full instant including the time of day, unlike the
     * java.sql.Date fields used in the scan classes.
     */
    private Date productionDate;
    private String packingNoteRemark;

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerSearchName(String customerSearchName) {
        this.customerSearchName = customerSearchName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setProductionDate(Date productionDate) {
        this.productionDate = productionDate;
    }

    public void setPackingNoteRemark(String packingNoteRemark) {
        this.packingNoteRemark = packingNoteRemark;
    }
}
