/*
 * Holds the outcome of scanning one container: the container resource, three yes/no link flags and
 * a previous stay number. It has no logic, and each getter returns what its setter last stored. A
 * new instance holds null, false and 0 until its setters are called.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;

public class SoilScannedContainerDTO {

    /**
     * Stays null until setContainer is called; the flags below do not depend on it, so they can be
     * set without a container present.
     */
    private ContainerResource container;
    private boolean containerLinkedToWorkstation;
    private boolean linkedToPackingNote;
    /**
     * Kept apart from linkedToPackingNote; nothing in the class ties the two, so a true here with
     * false there is accepted as is.
     */
    private boolean linkedToPackingNoteWithFutureDeliveryDate;
    /**
     * Primitive long, so an unset value reads 0 rather than null.
     */
    private long previousStayNumber;

    public ContainerResource getContainer() {
        return container;
    }

    public void setContainer(ContainerResource container) {
        this.container = container;
    }

    public boolean isContainerLinkedToWorkstation() {
        return containerLinkedToWorkstation;
    }

    public void setContainerLinkedToWorkstation(boolean containerLinkedToWorkstation) {
        this.containerLinkedToWorkstation = containerLinkedToWorkstation;
    }

    public boolean isLinkedToPackingNote() {
        return linkedToPackingNote;
    }

    public void setLinkedToPackingNote(boolean linkedToPackingNote) {
        this.linkedToPackingNote = linkedToPackingNote;
    }

    public boolean isLinkedToPackingNoteWithFutureDeliveryDate() {
        return linkedToPackingNoteWithFutureDeliveryDate;
    }

    public void setLinkedToPackingNoteWithFutureDeliveryDate(boolean linkedToPackingNoteWithFutureDeliveryDate) {
        this.linkedToPackingNoteWithFutureDeliveryDate = linkedToPackingNoteWithFutureDeliveryDate;
    }

    public long getPreviousStayNumber() {
        return previousStayNumber;
    }

    public void setPreviousStayNumber(long previousStayNumber) {
        this.previousStayNumber = previousStayNumber;
    }
}
