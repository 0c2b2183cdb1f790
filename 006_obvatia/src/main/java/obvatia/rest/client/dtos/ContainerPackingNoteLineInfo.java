/*
 * Carries a ContainerPackingInfo together with a list of PackingNoteLineResource entries as one
 * value. Both fields start null and are filled only through the setters.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.rest.client.entities.PackingNoteLineResource;

public class ContainerPackingNoteLineInfo {

    private ContainerPackingInfo containerPackingInfo;
    private List<PackingNoteLineResource> packingNoteLines;

    public ContainerPackingInfo getContainerPackingInfo() {
        return containerPackingInfo;
    }

    public void setContainerPackingInfo(ContainerPackingInfo containerPackingInfo) {
        this.containerPackingInfo = containerPackingInfo;
    }

    public List<PackingNoteLineResource> getPackingNoteLines() {
        return packingNoteLines;
    }

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list show
     * through getPackingNoteLines.
     */
    public void setPackingNoteLines(List<PackingNoteLineResource> packingNoteLines) {
        this.packingNoteLines = packingNoteLines;
    }
}
