/*
 * A response that adds noteNumber to the GatewayResponseDTO fields; as a primitive long, it reads
 * 0 when never set.
 */
package obvatia.rest.gateway.dtos;

public class AddPackingNoteResponseDTO extends GatewayResponseDTO {

    private long noteNumber;

    public long getNoteNumber() {

        return noteNumber;
    } //method closure

    public void setNoteNumber(final long noteNumber) {

        this.noteNumber = noteNumber;
    } //method closure
}//class closure
