/*
 * Stand-in for the generated XML binding class VATSUMMARY of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VATSUMMARY {
    protected String RATE;
    protected ACCORDING ACCORDING;
    protected VATRATETOTAL VATRATETOTAL;
    protected String CURRENCYCODE;

    public void setRATE(String value) {
        this.RATE = value;
    }

    public void setACCORDING(ACCORDING value) {
        this.ACCORDING = value;
    }

    public void setVATRATETOTAL(VATRATETOTAL value) {
        this.VATRATETOTAL = value;
    }

    public void setCURRENCYCODE(String value) {
        this.CURRENCYCODE = value;
    }
}
