/*
 * Stand-in for the generated XML binding class AuthorityType of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class AuthorityType {
    @XmlValue
    protected String content;

    public void setContent(String value) {
        this.content = value;
    }
}
