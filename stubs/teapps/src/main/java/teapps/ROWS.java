/*
 * Stand-in for the generated XML binding class ROWS of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ROWS {
    protected List<ROW> ROW;

    public List<ROW> getROW() {
        if (ROW == null) {
            ROW = new ArrayList<>();
        }
        return ROW;
    }
}
