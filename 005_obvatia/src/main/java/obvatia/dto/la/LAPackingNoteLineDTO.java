/*
 * Records one packing-note line: note number, customer product ID, packing sequence and expected
 * quantity, all set through setters and read through Jackson's field access. Nothing checks that
 * the sequence is unique within a note or that the quantity is positive.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAPackingNoteLineDTO implements Serializable {

    private long noteNumber;
    private long customerProductID;
    private int packingSequence;
    private int expectedQty;

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }

    public void setExpectedQty(int expectedQty) {
        this.expectedQty = expectedQty;
    }
}
