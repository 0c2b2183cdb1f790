/*
 * Describes one note to print for a delivery: customer, department and consumption point, each by
 * number and description, the packing note number, a delivery date and the note lines. Values are
 * set one by one; only the note lines can be read back through a getter.
 */
package obvatia.dto.eca;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECAPrintNoteDTO implements Serializable {

    private String consumptionPointDescription;
    private String departmentDescription;
    private String customerName;
    /**
     * Held as a plain long; this class attaches no unit or time zone to it.
     */
    private long deliveryDate;
    /**
     * Raw ArrayList with no declared element type, so when Jackson reads it back, JSON objects
     * become maps rather than a specific line class.
     */
    private ArrayList noteLines;
    private long packingNoteNumber;
    private long consumptionPointNumber;
    private long departmentNumber;
    private long customerNumber;

    public void setConsumptionPointDescription(String consumptionPointDescription) {
        this.consumptionPointDescription = consumptionPointDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * Returns the stored list itself, so changes made through it change this note.
     */
    public ArrayList getNoteLines() {
        return noteLines;
    }

    public void setNoteLines(ArrayList noteLines) {
        this.noteLines = noteLines;
    }

    public void setPackingNoteNumber(long packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }

    public void setConsumptionPointNumber(long consumptionPointNumber) {
        this.consumptionPointNumber = consumptionPointNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }
}
