/*
 * Holds details about a packing note when a container is moved: the note number, its customer, its
 * delivery point, and two counts of what else is linked. The class only stores values, and the
 * counts read 0 until set.
 */
package obvatia.rest.client.dtos.truckload;

public class DeliveryNoteDetailsForMoveContainer {

    /**
     * IDs are primitive longs, so a missing ID reads 0, while customerName and
     * deliveryPointDescription read null.
     */
    private long customerID;
    private String customerName;
    private String deliveryPointDescription;
    private long deliveryPointID;
    /**
     * A plain int with no check against negative values.
     */
    private int numberOfLinkedContainers;
    /**
     * Kept apart from numberOfLinkedContainers; nothing here adds the two or checks one against
     * the other.
     */
    private int numberOfOtherLinkedPackingNotes;
    private long packingNoteNumber;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDeliveryPointDescription() {
        return deliveryPointDescription;
    }

    public void setDeliveryPointDescription(String deliveryPointDescription) {
        this.deliveryPointDescription = deliveryPointDescription;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public int getNumberOfLinkedContainers() {
        return numberOfLinkedContainers;
    }

    public void setNumberOfLinkedContainers(int numberOfLinkedContainers) {
        this.numberOfLinkedContainers = numberOfLinkedContainers;
    }

    public int getNumberOfOtherLinkedPackingNotes() {
        return numberOfOtherLinkedPackingNotes;
    }

    public void setNumberOfOtherLinkedPackingNotes(int numberOfOtherLinkedPackingNotes) {
        this.numberOfOtherLinkedPackingNotes = numberOfOtherLinkedPackingNotes;
    }

    public long getPackingNoteNumber() {
        return packingNoteNumber;
    }

    public void setPackingNoteNumber(long packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }
}
