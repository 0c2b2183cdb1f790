/*
 * Holds one sort entry as a PersistentObject bean: a box number, a CustomerLink, the GarmentBatch
 * it belongs to, a sort string and an int sorting value. Accessors store and return values without
 * checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

public class GarmentBatchSort extends PersistentObject {

    private long boxNumber;
    private CustomerLink customerLink;
    private GarmentBatch garmentBatch;
    private String sortString;
    private int garmentBatchSorting;
    /**
     * Kept as a raw long id, not as a UniqueItem reference like the one GarmentBatchScan holds, so
     * reading it never yields an object and it is 0 until set.
     */
    private long uniqueItemID;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
    public GarmentBatchSort() {
        this(-1);
    }

    public GarmentBatchSort(long id) {
        super(id);
    }

    public long getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(long boxNumber) {
        this.boxNumber = boxNumber;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public GarmentBatch getGarmentBatch() {
        return garmentBatch;
    }

    public void setGarmentBatch(GarmentBatch garmentBatch) {
        this.garmentBatch = garmentBatch;
    }

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    public int getGarmentBatchSorting() {
        return garmentBatchSorting;
    }

    public void setGarmentBatchSorting(int garmentBatchSorting) {
        this.garmentBatchSorting = garmentBatchSorting;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }
}
