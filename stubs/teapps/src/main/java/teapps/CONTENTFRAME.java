/*
 * Stand-in for the generated XML binding class CONTENTFRAME of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Lacks generated propOrder, so element order is not fixed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CONTENTFRAME {
    protected String CFCODE;
    protected String NETSERVICEID;
    protected String BLOCKID;
    protected String TIMESTAMP;
    protected BLOCKRULES BLOCKRULES;
    protected INVOICES INVOICES;

    public void setCFCODE(String value) {
        this.CFCODE = value;
    }

    public void setNETSERVICEID(String value) {
        this.NETSERVICEID = value;
    }

    public void setBLOCKID(String value) {
        this.BLOCKID = value;
    }

    public void setTIMESTAMP(String value) {
        this.TIMESTAMP = value;
    }

    public void setBLOCKRULES(BLOCKRULES value) {
        this.BLOCKRULES = value;
    }

    public void setINVOICES(INVOICES value) {
        this.INVOICES = value;
    }
}
