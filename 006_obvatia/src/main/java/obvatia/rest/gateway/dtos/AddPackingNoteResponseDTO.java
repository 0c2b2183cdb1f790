package obvatia.rest.gateway.dtos;

public class AddPackingNoteResponseDTO {

    private String errorCode;
    private long noteNumber;

    public String getErrorCode() {

        return errorCode;
    } //method closure

    public void setErrorCode(final String errorCode) {

        this.errorCode = errorCode;
    } //method closure

    public long getNoteNumber() {

        return noteNumber;
    } //method closure

    public void setNoteNumber(final long noteNumber) {

        this.noteNumber = noteNumber;
    } //method closure
}//class closure
