/*
 * Persistent box in a sorting cabinet, located by row number and position and identified by a box
 * number. It also holds a stored quantity, the owning Workstation and a customer referenced only
 * by ID.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class SortingCabinetBox extends PersistentObject {

    private int boxNumber;
    private int position;
    /**
     * A stored counter: it is not derived from SortingCabinetBoxContents records, so it changes
     * only through setQuantity.
     */
    private int quantity;
    private int rowNumber;
    private Workstation workstation;
    /**
     * Primitive customer ID that reads 0 until set; no Customer object is held.
     */
    private long customerID;

    public SortingCabinetBox() {
        this(-1);
    }

    public SortingCabinetBox(long id) {
        super(id);
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }
}
