/*
 * Stand-in for the generated XML binding class CONTENTRECEIVER of the TEAPPSXML e-invoice format
 * (not available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CONTENTRECEIVER {
    protected String RECEIVERREF;
    protected List<String> CONTENTREF;

    public void setRECEIVERREF(String value) {
        this.RECEIVERREF = value;
    }

    public List<String> getCONTENTREF() {
        if (CONTENTREF == null) {
            CONTENTREF = new ArrayList<>();
        }
        return CONTENTREF;
    }
}
