/*
 * Stand-in for the generated XML binding class CURRENCY of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CURRENCY {
    protected String CODE;

    public void setCODE(String value) {
        this.CODE = value;
    }
}
