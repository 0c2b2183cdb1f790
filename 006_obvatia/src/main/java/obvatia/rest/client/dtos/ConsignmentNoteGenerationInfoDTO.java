/*
 * Data holder with a getter and setter for each of its three fields, which it returns exactly as
 * stored with no validation.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import java.util.Map;
import obvatia.rest.client.entities.PackingNoteResource;

public class ConsignmentNoteGenerationInfoDTO {

    private int consignmentNoteLevel;
    /**
     * Null until set; the getter returns the list itself, not a copy.
     */
    private List<Long> generatedConsignmentNoteNumberList;
    /**
     * Maps a String key to a list of packing note resources; it is null until set and is returned
     * without copying.
     */
    private Map<String, List<PackingNoteResource>> consignmentNoteGenerationNotesToBeApproved;

    public int getConsignmentNoteLevel() {
        return consignmentNoteLevel;
    }

    public void setConsignmentNoteLevel(int consignmentNoteLevel) {
        this.consignmentNoteLevel = consignmentNoteLevel;
    }

    public List<Long> getGeneratedConsignmentNoteNumberList() {
        return generatedConsignmentNoteNumberList;
    }

    public void setGeneratedConsignmentNoteNumberList(List<Long> generatedConsignmentNoteNumberList) {
        this.generatedConsignmentNoteNumberList = generatedConsignmentNoteNumberList;
    }

    public Map<String, List<PackingNoteResource>> getConsignmentNoteGenerationNotesToBeApproved() {
        return consignmentNoteGenerationNotesToBeApproved;
    }

    public void setConsignmentNoteGenerationNotesToBeApproved(Map<String, List<PackingNoteResource>> consignmentNoteGenerationNotesToBeApproved) {
        this.consignmentNoteGenerationNotesToBeApproved = consignmentNoteGenerationNotesToBeApproved;
    }
}
