/*
 * Stand-in for the generated XML binding class SUMMARY of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * No propOrder here, unlike generated classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SUMMARY {
    protected ROWSTOTAL ROWSTOTAL;
    protected INVOICETOTAL INVOICETOTAL;
    protected List<VATSUMMARY> VATSUMMARY;
    protected VATTOTAL VATTOTAL;

    public void setROWSTOTAL(ROWSTOTAL value) {
        this.ROWSTOTAL = value;
    }

    public void setINVOICETOTAL(INVOICETOTAL value) {
        this.INVOICETOTAL = value;
    }

    public List<VATSUMMARY> getVATSUMMARY() {
        if (VATSUMMARY == null) {
            VATSUMMARY = new ArrayList<>();
        }
        return VATSUMMARY;
    }

    public void setVATTOTAL(VATTOTAL value) {
        this.VATTOTAL = value;
    }
}
