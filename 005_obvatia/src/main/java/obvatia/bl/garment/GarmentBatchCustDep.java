/*
 * Persistent link between a garment batch context and one customer and department, both by id
 * only. It also holds a delivery day and a packing note number of type DTONumberBoolean. Every
 * field is a plain getter and setter with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTONumberBoolean;

import java.sql.Date;

public class GarmentBatchCustDep extends PersistentObject {

    /**
     * Customer and department are kept as ids, which read as 0 until set.
     */
    private long customerID;
    private Date deliveryDate;
    private long departmentID;
    /**
     * Stored and returned by reference, and null until set.
     */
    private DTONumberBoolean packingNoteNumber;

    public GarmentBatchCustDep() {
        this(-1);
    }

    public GarmentBatchCustDep(long id) {
        super(id);
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public DTONumberBoolean getPackingNoteNumber() {
        return packingNoteNumber;
    }

    public void setPackingNoteNumber(DTONumberBoolean packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }
}
