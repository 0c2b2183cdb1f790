/*
 * Carries one line of a printed note: product description, size description, sequence number and
 * amount still to be delivered.
 */
package obvatia.dto.eca;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * With only setters present, this field visibility is what lets Jackson write these values into
 * JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECANoteLineDTO implements Serializable {

    private String productDescription;
    private String sizeDescription;
    private int sequenceNumber;
    private int toBeDeliveredAmount;

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
        this.toBeDeliveredAmount = toBeDeliveredAmount;
    }
}
