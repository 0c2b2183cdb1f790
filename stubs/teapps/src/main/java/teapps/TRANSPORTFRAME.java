/*
 * Stand-in for the generated XML binding class TRANSPORTFRAME of the TEAPPSXML e-invoice format
 * (not available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Holds header strings set via setters and a receiver list created on first access; JAXB binds
 * fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TRANSPORTFRAME {
    protected String TFCODE;
    protected String TIMESTAMP;
    protected String BATCHID;
    protected String SENDER;
    protected String FBREQUEST;
    protected List<CONTENTRECEIVER> CONTENTRECEIVER;

    public void setTFCODE(String value) {
        this.TFCODE = value;
    }

    public void setTIMESTAMP(String value) {
        this.TIMESTAMP = value;
    }

    public void setBATCHID(String value) {
        this.BATCHID = value;
    }

    public void setSENDER(String value) {
        this.SENDER = value;
    }

    public void setFBREQUEST(String value) {
        this.FBREQUEST = value;
    }

    public List<CONTENTRECEIVER> getCONTENTRECEIVER() {
        if (CONTENTRECEIVER == null) {
            CONTENTRECEIVER = new ArrayList<>();
        }
        return CONTENTRECEIVER;
    }
}
