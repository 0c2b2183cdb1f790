/*
 * Carries the answer to closing a truck load: a list of consNote numbers as Long values and an
 * errorCode string. The list is stored and returned as the same reference, not copied.
 */
package obvatia.rest.client.dtos.truckload;

import java.util.List;

public class TruckLoadCloseResponseDTO {

    private List<Long> consNoteNumberList;
    private String errorCode;

    public List<Long> getConsNoteNumberList() {
        return consNoteNumberList;
    }

    public void setConsNoteNumberList(List<Long> consNoteNumberList) {
        this.consNoteNumberList = consNoteNumberList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
