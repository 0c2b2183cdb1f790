/*
 * Pairs a free-text description with a numeric reference number held as a long. Both start empty
 * (null and 0) and change only through the setters. The no-argument constructor passes -1 as the
 * id.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderReferenceNumber extends PersistentObject {

    private String description;
    private long referenceNumber;

    public WorkOrderReferenceNumber() {
        this(-1);
    }

    public WorkOrderReferenceNumber(long id) {
        super(id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(long referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
