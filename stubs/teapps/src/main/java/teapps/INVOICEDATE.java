/*
 * Stand-in for the generated XML binding class INVOICEDATE of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class INVOICEDATE {
    protected DATE DATE;

    public void setDATE(DATE value) {
        this.DATE = value;
    }
}
