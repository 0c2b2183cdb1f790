/*
 * Carries three values for one stop (a customer name, a customer number and a stop number) with no
 * links to Stop or Customer objects. Both constructors end in fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class StopVO extends PersistentObject {
    private String customerName;
    /**
     * A long, while stopNo is an int; both start at 0.
     */
    private long customerNo;
    private int stopNo;

    public StopVO() {
        this(-1);
    }

    public StopVO(long id) {
        super(id);
        fillDefaultValues();
    }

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

    public void fillDefaultValues() {
        customerName = "";
        customerNo = 0;
        stopNo = 0;
    }
}
