/*
 * Stand-in for the generated XML binding class ARTICLE of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ARTICLE {
    protected ArtCType ARTICLEID;
    protected String ARTICLENAME;

    public void setARTICLEID(ArtCType value) {
        this.ARTICLEID = value;
    }

    public void setARTICLENAME(String value) {
        this.ARTICLENAME = value;
    }
}
