/*
 * Keeps a billing comment: its text, an int type and an optional start and end date. Both
 * constructors reset it, so the text starts as an empty string and the dates as null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class CustomerBillingComment extends PersistentObject {
    private String description;
    /**
     * Both dates are java.sql.Date values that are set independently; nothing here compares the
     * end date with the start date.
     */
    private Date endDate;
    private Date startDate;
    private int type;

    public CustomerBillingComment() {
        this(-1);
    }

    public CustomerBillingComment(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void fillDefaultValues() {
        description = "";
        endDate = null;
        startDate = null;
        type = 0;
    }
}
