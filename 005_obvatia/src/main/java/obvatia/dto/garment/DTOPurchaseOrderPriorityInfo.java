/*
 * Holds the display and ordering attributes of a purchase order priority (code, colour,
 * description, purchase category and sequence number) on top of the id kept by PersistentObject.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

public class DTOPurchaseOrderPriorityInfo extends PersistentObject {

    private String priorityCode;
    private String priorityColor;
    private String priorityDescription;
    private int priorityPurchaseCategory;
    private int prioritySequenceNumber;

    /**
     * Chains to the id constructor with -1, so an instance built without an id carries -1 rather
     * than 0.
     */
    public DTOPurchaseOrderPriorityInfo() {
        this(-1);
    }

    /**
     * Hands the id to PersistentObject; the other fields keep their defaults, null for the three
     * strings and 0 for the two ints.
     */
    public DTOPurchaseOrderPriorityInfo(long id) {
        super(id);
    }

    public String getPriorityCode() {
        return priorityCode;
    }

    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

    public void setPriorityColor(String priorityColor) {
        this.priorityColor = priorityColor;
    }

    public String getPriorityDescription() {
        return priorityDescription;
    }

    public void setPriorityDescription(String priorityDescription) {
        this.priorityDescription = priorityDescription;
    }

    public int getPriorityPurchaseCategory() {
        return priorityPurchaseCategory;
    }

    public void setPriorityPurchaseCategory(int priorityPurchaseCategory) {
        this.priorityPurchaseCategory = priorityPurchaseCategory;
    }

    public int getPrioritySequenceNumber() {
        return prioritySequenceNumber;
    }

    public void setPrioritySequenceNumber(int prioritySequenceNumber) {
        this.prioritySequenceNumber = prioritySequenceNumber;
    }
}
