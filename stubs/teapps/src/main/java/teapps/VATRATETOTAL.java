/*
 * Stand-in for the generated XML binding class VATRATETOTAL of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VATRATETOTAL {
    protected AmountVatOptional AMOUNT;

    public void setAMOUNT(AmountVatOptional value) {
        this.AMOUNT = value;
    }
}
