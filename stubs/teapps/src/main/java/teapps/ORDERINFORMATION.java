/*
 * Stand-in for the generated XML binding class ORDERINFORMATION of the TEAPPSXML e-invoice format
 * (not available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ORDERINFORMATION {
    protected String ORDERTYPE;
    protected String ORDERNUMBER;

    public void setORDERTYPE(String value) {
        this.ORDERTYPE = value;
    }

    public void setORDERNUMBER(String value) {
        this.ORDERNUMBER = value;
    }
}
