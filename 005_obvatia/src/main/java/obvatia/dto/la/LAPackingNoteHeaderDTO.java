/*
 * Holds one packing note's header with its lines and its items attached as two lists. Only the
 * note number and the line list can be read back through getters; the rest is reached through
 * Jackson's field access.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAPackingNoteHeaderDTO implements Serializable {

    private long noteNumber;
    private long customerID;
    private long consumptionPointID;
    private long deliveryDate;
    /**
     * Declared as the concrete ArrayList, so its setter accepts only an ArrayList, while
     * packingNoteItems takes any List. Both stay null until set.
     */
    private ArrayList<LAPackingNoteLineDTO> packingNoteLines;

    /**
     * There is no getter for the items, so from Java this list can be replaced but not read.
     */
    private List<LAPackingNoteItemDTO> packingNoteItems;
    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    /**
     * deliveryDate is a long rather than a Date; whoever sets it fixes its unit.
     */
    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * Returns the stored list itself, or null if it was never set, so callers must check for null
     * before iterating.
     */
    public ArrayList<LAPackingNoteLineDTO> getPackingNoteLines() {
        return packingNoteLines;
    }

    public void setPackingNoteLines(ArrayList<LAPackingNoteLineDTO> packingNoteLines) {
        this.packingNoteLines = packingNoteLines;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setPackingNoteItems(List<LAPackingNoteItemDTO> packingNoteItems) {
        this.packingNoteItems = packingNoteItems;
    }
}
