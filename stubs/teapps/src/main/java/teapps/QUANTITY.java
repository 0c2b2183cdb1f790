/*
 * Stand-in for the generated XML binding class QUANTITY of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class QUANTITY {
    protected List<QType> CHARGED;

    public List<QType> getCHARGED() {
        if (CHARGED == null) {
            CHARGED = new ArrayList<>();
        }
        return CHARGED;
    }
}
