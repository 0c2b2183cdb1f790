/*
 * Stand-in for the generated XML binding class VAT of the TEAPPSXML e-invoice format (not available
 * here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VAT {
    protected String VATTYPE;
    protected String RATE;
    protected VATAMOUNT VATAMOUNT;

    public void setVATTYPE(String value) {
        this.VATTYPE = value;
    }

    public void setRATE(String value) {
        this.RATE = value;
    }

    public void setVATAMOUNT(VATAMOUNT value) {
        this.VATAMOUNT = value;
    }
}
