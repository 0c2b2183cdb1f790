/*
 * Carries two counts, one for unlinked containers and one for unlinked notes. Both are ints with
 * no check and read 0 until set.
 */
package obvatia.rest.client.dtos.truckload;

public class UnlinkedContainersAndNotesInfo {

    private int numberOfUnlinkedContainers;
    private int numberOfUnlinkedNotes;

    public int getNumberOfUnlinkedContainers() {
        return numberOfUnlinkedContainers;
    }

    public void setNumberOfUnlinkedContainers(int numberOfUnlinkedContainers) {
        this.numberOfUnlinkedContainers = numberOfUnlinkedContainers;
    }

    public int getNumberOfUnlinkedNotes() {
        return numberOfUnlinkedNotes;
    }

    public void setNumberOfUnlinkedNotes(int numberOfUnlinkedNotes) {
        this.numberOfUnlinkedNotes = numberOfUnlinkedNotes;
    }
}
