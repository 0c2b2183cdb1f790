/*
 * Stand-in for the generated XML binding class PRICEPERUNIT of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PRICEPERUNIT {
    protected String PRUNIT;
    protected List<AmountVatRequired> AMOUNT;

    public void setPRUNIT(String value) {
        this.PRUNIT = value;
    }

    public List<AmountVatRequired> getAMOUNT() {
        if (AMOUNT == null) {
            AMOUNT = new ArrayList<>();
        }
        return AMOUNT;
    }
}
