/*
 * Stand-in for the generated XML binding class FtType of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class FtType {
    @XmlValue
    protected String value;

    public void setValue(String value) {
        this.value = value;
    }
}
