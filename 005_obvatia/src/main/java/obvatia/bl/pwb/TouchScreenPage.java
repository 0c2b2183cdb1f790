/*
 * Persistent touch-screen page, numbered within an int application value, with a description and
 * an owning customer ID.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class TouchScreenPage extends PersistentObject {
    /**
     * A plain int, not a reference; this class does not interpret its values.
     */
    private int application;
    private int pageNumber;
    private String description;
    /**
     * Primitive ID that reads 0 until set.
     */
    private long customerID;

    public TouchScreenPage() {
        this(-1);
    }

    public TouchScreenPage(long id) {
        super(id);
    }

    public int getApplication() {
        return application;
    }

    public void setApplication(int application) {
        this.application = application;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }
}
