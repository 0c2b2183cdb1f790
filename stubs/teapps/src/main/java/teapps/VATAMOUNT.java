/*
 * Stand-in for the generated XML binding class VATAMOUNT of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class VATAMOUNT {
    protected List<AmountVatOptional> AMOUNT;

    public List<AmountVatOptional> getAMOUNT() {
        if (AMOUNT == null) {
            AMOUNT = new ArrayList<>();
        }
        return AMOUNT;
    }
}
