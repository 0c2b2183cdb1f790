/*
 * Stand-in for the generated XML binding class AmountVatRequired of the TEAPPSXML e-invoice format
 * (not available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class AmountVatRequired {
    @XmlAttribute(name = "SIGN")
    protected String SIGN;
    @XmlAttribute(name = "VAT")
    protected VatType VAT;
    @XmlValue
    protected String content;

    public void setSIGN(String value) {
        this.SIGN = value;
    }

    public void setVAT(VatType value) {
        this.VAT = value;
    }

    public void setContent(String value) {
        this.content = value;
    }
}
