/*
 * Carries the parameters for cancelling a packing note: the note's number and a flag, plus
 * whatever GatewayRequestDTO holds.
 */
package obvatia.rest.gateway.dtos;

public class CancelPackingNoteRequestDTO extends GatewayRequestDTO {

    /**
     * Primitive long, so a request that never sets it reads as 0 rather than null.
     */
    private long noteNumber;

    /**
     * Primitive boolean, so it is false unless a caller sets it.
     */
    private boolean restoreDeliveryVariations;

    public long getNoteNumber() {

        return noteNumber;
    } //method closure

    public void setNoteNumber(final long noteNumber) {

        this.noteNumber = noteNumber;
    } //method closure

    public boolean isRestoreDeliveryVariations() {

        return restoreDeliveryVariations;
    } //method closure

    public void setRestoreDeliveryVariations(final boolean restoreDeliveryVariations) {

        this.restoreDeliveryVariations = restoreDeliveryVariations;
    } //method closure
}//class closure
