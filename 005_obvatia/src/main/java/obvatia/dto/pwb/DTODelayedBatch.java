package obvatia.dto.pwb;

import java.io.Serializable;

public class DTODelayedBatch implements Serializable {

    private long batchID;
    private String customerName;
    private long customerNumber;
    private int delayedQty;
    private String workstationCode;

    public void setBatchID(long batchID) {
        this.batchID = batchID;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setDelayedQty(int delayedQty) {
        this.delayedQty = delayedQty;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }
}
