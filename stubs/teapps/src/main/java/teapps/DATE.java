/*
 * Stand-in for the generated XML binding class DATE of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DATE {
    protected String DAY;
    protected String MONTH;
    protected String CENTURY;
    protected String DECADEANDYEAR;

    public void setDAY(String value) {
        this.DAY = value;
    }

    public void setMONTH(String value) {
        this.MONTH = value;
    }

    public void setCENTURY(String value) {
        this.CENTURY = value;
    }

    public void setDECADEANDYEAR(String value) {
        this.DECADEANDYEAR = value;
    }
}
