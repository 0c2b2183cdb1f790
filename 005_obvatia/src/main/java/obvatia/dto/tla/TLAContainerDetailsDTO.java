/*
 * Describes one container of a stop: its delivery note number, container id, type, packing
 * department and two flags. TLAStopDetailsResponseDTO sends these in a list. The class has only
 * setters, but field-level auto-detection lets Jackson serialize every private field anyway.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAContainerDetailsDTO implements Serializable {

    private String deliveryNoteNr;
    private String containerID;
    private String containerType;
    private String packingDepartment;
    /**
     * Both flags are primitives and default to false, so a container whose setters are never
     * called is reported as not loaded and not incomplete.
     */
    private boolean loaded;
    private boolean noteLoadingIncomplete;

    public void setDeliveryNoteNr(String deliveryNoteNr) {
        this.deliveryNoteNr = deliveryNoteNr;
    }

    public void setContainerID(String containerID) {
        this.containerID = containerID;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public void setPackingDepartment(String packingDepartment) {
        this.packingDepartment = packingDepartment;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setNoteLoadingIncomplete(boolean noteLoadingIncomplete) {
        this.noteLoadingIncomplete = noteLoadingIncomplete;
    }
}
