package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.PackingNoteLineResource;

public class ContainerPackingNoteLineInfo {

    private Object containerPackingInfo;
    private Collection<PackingNoteLineResource> packingNoteLines;

    public Object getContainerPackingInfo() {
        return containerPackingInfo;
    }

    public void setContainerPackingInfo(Object containerPackingInfo) {
        this.containerPackingInfo = containerPackingInfo;
    }

    public Collection<PackingNoteLineResource> getPackingNoteLines() {
        return packingNoteLines;
    }

    public void setPackingNoteLines(Collection<PackingNoteLineResource> packingNoteLines) {
        this.packingNoteLines = packingNoteLines;
    }
}
