/*
 * Stand-in for the generated XML binding class INVOICE of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * No propOrder here, unlike generated classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class INVOICE {
    protected HEADER HEADER;
    protected PAYEE PAYEE;
    protected RECEIVER RECEIVER;
    protected ROWS ROWS;
    protected SUMMARY SUMMARY;

    public void setHEADER(HEADER value) {
        this.HEADER = value;
    }

    public void setPAYEE(PAYEE value) {
        this.PAYEE = value;
    }

    public void setRECEIVER(RECEIVER value) {
        this.RECEIVER = value;
    }

    public void setROWS(ROWS value) {
        this.ROWS = value;
    }

    public void setSUMMARY(SUMMARY value) {
        this.SUMMARY = value;
    }
}
