/*
 * Stand-in for the generated XML binding class INVOICECENTER of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "INVOICECENTER")
public class INVOICECENTER {
    protected TRANSPORTFRAME TRANSPORTFRAME;
    protected List<CONTENTFRAME> CONTENTFRAME;

    public void setTRANSPORTFRAME(TRANSPORTFRAME value) {
        this.TRANSPORTFRAME = value;
    }

    public List<CONTENTFRAME> getCONTENTFRAME() {
        if (CONTENTFRAME == null) {
            CONTENTFRAME = new ArrayList<>();
        }
        return CONTENTFRAME;
    }
}
