/*
 * Holds an action string, a record ID and a scan ID, each with a plain setter and getter; the
 * no-argument constructor passes -1 as the ID to PersistentObject.
 */
package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;

public class WebServiceTransaction extends PersistentObject {

    private String action;
    private long recordID;
    private long scanID;
    /**
     * Starts as an empty string and has no setter here, so getWebservicetype returns an empty
     * string rather than null.
     */
    private String webservicetype = "";

    public WebServiceTransaction() {
        this(-1);
    }

    public WebServiceTransaction(long id) {
        super(id);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public void setScanID(long scanID) {
        this.scanID = scanID;
    }

    public String getAction() {
        return action;
    }

    public long getRecordID() {
        return recordID;
    }

    public long getScanID() {
        return scanID;
    }

    public String getWebservicetype() {
        return webservicetype;
    }
}
