/*
 * Stand-in for the generated XML binding class PAYEE of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PAYEE {
    protected CUSTOMERINFORMATION CUSTOMERINFORMATION;
    protected List<BANKS> BANKS;
    protected String NETSERVICEID;

    public void setCUSTOMERINFORMATION(CUSTOMERINFORMATION value) {
        this.CUSTOMERINFORMATION = value;
    }

    public List<BANKS> getBANKS() {
        if (BANKS == null) {
            BANKS = new ArrayList<>();
        }
        return BANKS;
    }

    public void setNETSERVICEID(String value) {
        this.NETSERVICEID = value;
    }
}
