/*
 * Serializable row naming a batch by id, its customer by name and number, a workstation code and a
 * delayed quantity. All fields are set through setters after the implicit no-argument constructor.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

public class DTODelayedBatch implements Serializable {

    private long batchID;
    private String customerName;
    private long customerNumber;
    /**
     * Delayed quantity is an int with no range check, so a negative value is stored as given.
     */
    private int delayedQty;
    private String workstationCode;

    public long getBatchID() {
        return batchID;
    }

    public void setBatchID(long batchID) {
        this.batchID = batchID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public int getDelayedQty() {
        return delayedQty;
    }

    public void setDelayedQty(int delayedQty) {
        this.delayedQty = delayedQty;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }
}
