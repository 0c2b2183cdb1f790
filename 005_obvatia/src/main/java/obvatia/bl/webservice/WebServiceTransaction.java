package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceTransaction implements Serializable {

    private String action;
    private long recordID;
    private long scanID;

    public void setAction(String action) {
        this.action = action;
    }

    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }

    public void setScanID(long scanID) {
        this.scanID = scanID;
    }
}
