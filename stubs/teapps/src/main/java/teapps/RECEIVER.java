/*
 * Stand-in for the generated XML binding class RECEIVER of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RECEIVER {
    protected CUSTOMERINFORMATION CUSTOMERINFORMATION;
    protected String NETSERVICEID;

    public void setCUSTOMERINFORMATION(CUSTOMERINFORMATION value) {
        this.CUSTOMERINFORMATION = value;
    }

    public void setNETSERVICEID(String value) {
        this.NETSERVICEID = value;
    }
}
