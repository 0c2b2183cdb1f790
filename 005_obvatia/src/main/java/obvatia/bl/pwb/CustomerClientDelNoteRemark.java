/*
 * Stores one free-text remark for a customer together with the date it starts from. The customer
 * is kept as a bare long id rather than an object, so nothing here checks that the id exists.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class CustomerClientDelNoteRemark extends PersistentObject {

    private long customerID;
    private Date startDate;
    private String remark;

    public CustomerClientDelNoteRemark() {
        this(-1);
    }

    public CustomerClientDelNoteRemark(long id) {
        super(id);
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
