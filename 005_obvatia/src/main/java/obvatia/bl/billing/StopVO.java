package obvatia.bl.billing;

import java.io.Serializable;

public class StopVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customerName;
    private long customerNo;
    private int stopNo;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(long customerNo) {
        this.customerNo = customerNo;
    }

    public int getStopNo() {
        return stopNo;
    }

    public void setStopNo(int stopNo) {
        this.stopNo = stopNo;
    }
}
