/*
 * Result of finishing a truck loading. It holds an error code, a list of Long values in
 * consNoteNumberList, a buCode string and a printConsignmentNotes flag. Only errorCode has a
 * getter, and Jackson still writes every field through field visibility.
 */
package obvatia.dto.tla.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAFinishTruckLoadingResponseDTO implements Serializable {

    private String errorCode;
    /**
     * The setter keeps the caller's list reference. Until it is called the field is null.
     */
    private List<Long> consNoteNumberList;
    private String buCode;
    private boolean printConsignmentNotes;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setConsNoteNumberList(List<Long> consNoteNumberList) {
        this.consNoteNumberList = consNoteNumberList;
    }

    public void setBuCode(String buCode) {
        this.buCode = buCode;
    }

    public void setPrintConsignmentNotes(boolean printConsignmentNotes) {
        this.printConsignmentNotes = printConsignmentNotes;
    }
}
