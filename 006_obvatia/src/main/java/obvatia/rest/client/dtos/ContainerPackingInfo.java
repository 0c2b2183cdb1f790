/*
 * Plain data holder with a getter and setter for every field; the setters store values as given
 * and check nothing. Object fields are null until set and are returned as the same reference, not
 * copies.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;

public class ContainerPackingInfo {

    /**
     * Held apart from the packingNotes list, and set and read on its own.
     */
    private PackingNoteResource bulkPackingNote;
    /**
     * A double that is 0.0 when never set; nothing here compares it with any other weight.
     */
    private double containerTheoreticalWeight;
    private long employeeID;
    private PackingNoteContainerResource packingNoteContainer;
    private List<PackingNoteResource> packingNotes;
    /**
     * The long IDs here default to 0 when never set, so an unset user or employee reads as 0.
     */
    private long weightOverrideSystemUserID;
    /**
     * A primitive boolean, so it reads false when never set.
     */
    private boolean containerAlreadyPacked;
    /**
     * Like bulkPackingNote, a separate reference outside the packingNotes list.
     */
    private PackingNoteResource futurePackingNote;

    public PackingNoteResource getBulkPackingNote() {
        return bulkPackingNote;
    }

    public void setBulkPackingNote(PackingNoteResource bulkPackingNote) {
        this.bulkPackingNote = bulkPackingNote;
    }

    public double getContainerTheoreticalWeight() {
        return containerTheoreticalWeight;
    }

    public void setContainerTheoreticalWeight(double containerTheoreticalWeight) {
        this.containerTheoreticalWeight = containerTheoreticalWeight;
    }

    public long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(long employeeID) {
        this.employeeID = employeeID;
    }

    public PackingNoteContainerResource getPackingNoteContainer() {
        return packingNoteContainer;
    }

    public void setPackingNoteContainer(PackingNoteContainerResource packingNoteContainer) {
        this.packingNoteContainer = packingNoteContainer;
    }

    public List<PackingNoteResource> getPackingNotes() {
        return packingNotes;
    }

    public void setPackingNotes(List<PackingNoteResource> packingNotes) {
        this.packingNotes = packingNotes;
    }

    public long getWeightOverrideSystemUserID() {
        return weightOverrideSystemUserID;
    }

    public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
        this.weightOverrideSystemUserID = weightOverrideSystemUserID;
    }

    public boolean isContainerAlreadyPacked() {
        return containerAlreadyPacked;
    }

    public void setContainerAlreadyPacked(boolean containerAlreadyPacked) {
        this.containerAlreadyPacked = containerAlreadyPacked;
    }

    public PackingNoteResource getFuturePackingNote() {
        return futurePackingNote;
    }

    public void setFuturePackingNote(PackingNoteResource futurePackingNote) {
        this.futurePackingNote = futurePackingNote;
    }
}
