/*
 * Extends the packing note header in PackingNoteDTO with the list of its lines, so one object
 * carries the header fields and every PackingNoteLineDTO.
 */
package obvatia.rest.gateway.dtos;

import java.util.ArrayList;

public class GetPackingNoteDTO extends PackingNoteDTO {

    /**
     * Null until set. The setter stores the caller's list itself, so later changes to that list
     * show through this object.
     */
    private ArrayList<PackingNoteLineDTO> packingNoteLines;

    public ArrayList<PackingNoteLineDTO> getPackingNoteLines() {

        return packingNoteLines;
    } //method closure

    public void setPackingNoteLines(final ArrayList<PackingNoteLineDTO> packingNoteLines) {

        this.packingNoteLines = packingNoteLines;
    } //method closure


}//class closure
