/*
 * Stand-in for the generated XML binding class INVOICES of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class INVOICES {
    protected List<INVOICE> INVOICE;

    public List<INVOICE> getINVOICE() {
        if (INVOICE == null) {
            INVOICE = new ArrayList<>();
        }
        return INVOICE;
    }
}
