/*
 * Reply to a container scan: error code, consumption point description, customer name, the
 * container id, its count lines and a note to print. Only the error code and print note can be
 * read back; the other fields are set for serialization.
 */
package obvatia.dto.eca.response;

import obvatia.dto.eca.ECAPrintNoteDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import obvatia.dto.eca.ECACountLineDTO;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECAScanContainerResponseDTO implements Serializable {

    private String errorCode;
    private String consumptionPointDescription;
    private String customerName;
    /**
     * Stores the caller's list itself, so later changes to that list show up in this reply.
     */
    private List<ECACountLineDTO> countLines;
    /**
     * Zero until set, since a long field defaults to 0.
     */
    private long containerID;
    private ECAPrintNoteDTO printNote;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setConsumptionPointDescription(String consumptionPointDescription) {
        this.consumptionPointDescription = consumptionPointDescription;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCountLines(List<ECACountLineDTO> countLines) {
        this.countLines = countLines;
    }

    public void setContainerID(long containerID) {
        this.containerID = containerID;
    }

    public ECAPrintNoteDTO getPrintNote() {
        return printNote;
    }

    public void setPrintNote(ECAPrintNoteDTO printNote) {
        this.printNote = printNote;
    }
}
