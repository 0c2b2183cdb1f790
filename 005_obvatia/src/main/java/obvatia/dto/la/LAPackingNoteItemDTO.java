/*
 * Ties one item code to a note number and a customer product ID. Only the note number has a
 * getter; the other two values are read only through Jackson's field access.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAPackingNoteItemDTO implements Serializable {

    private long noteNumber;
    private long customerProductID;
    private String idCode;

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getNoteNumber() {
        return noteNumber;
    }
}
