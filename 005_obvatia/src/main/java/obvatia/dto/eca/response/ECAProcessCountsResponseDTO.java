/*
 * Reply to processing counts: an error code and a note to print, both readable and writable.
 */
package obvatia.dto.eca.response;

import obvatia.dto.eca.ECAPrintNoteDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECAProcessCountsResponseDTO implements Serializable {

    private String errorCode;
    /**
     * Stays null until setPrintNote is called.
     */
    private ECAPrintNoteDTO printNote;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ECAPrintNoteDTO getPrintNote() {
        return printNote;
    }

    public void setPrintNote(ECAPrintNoteDTO printNote) {
        this.printNote = printNote;
    }
}
