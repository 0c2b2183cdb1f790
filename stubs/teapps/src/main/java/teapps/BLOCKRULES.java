/*
 * Stand-in for the generated XML binding class BLOCKRULES of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * No propOrder here, unlike generated classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BLOCKRULES {
    protected String TRANSACTIONTYPE;
    protected String BLOCKACTION;
    protected String BLOCKFORMAT;
    protected String FORMATVERSION;
    protected String CHARACTERSET;

    public void setTRANSACTIONTYPE(String value) {
        this.TRANSACTIONTYPE = value;
    }

    public void setBLOCKACTION(String value) {
        this.BLOCKACTION = value;
    }

    public void setBLOCKFORMAT(String value) {
        this.BLOCKFORMAT = value;
    }

    public void setFORMATVERSION(String value) {
        this.FORMATVERSION = value;
    }

    public void setCHARACTERSET(String value) {
        this.CHARACTERSET = value;
    }
}
