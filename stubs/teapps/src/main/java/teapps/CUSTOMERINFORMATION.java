/*
 * Stand-in for the generated XML binding class CUSTOMERINFORMATION of the TEAPPSXML e-invoice
 * format (not available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * No propOrder here, unlike generated classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CUSTOMERINFORMATION {
    protected List<String> CUSTOMERNAME;
    protected String CUSTOMERID;
    protected String VATNUMBER;
    protected String LANGUAGECODE;
    protected ADDRESS ADDRESS;
    protected List<AuthorityType> PARTYIDENTIFICATIONID;

    public List<String> getCUSTOMERNAME() {
        if (CUSTOMERNAME == null) {
            CUSTOMERNAME = new ArrayList<>();
        }
        return CUSTOMERNAME;
    }

    public void setCUSTOMERID(String value) {
        this.CUSTOMERID = value;
    }

    public void setVATNUMBER(String value) {
        this.VATNUMBER = value;
    }

    public void setLANGUAGECODE(String value) {
        this.LANGUAGECODE = value;
    }

    public void setADDRESS(ADDRESS value) {
        this.ADDRESS = value;
    }

    public List<AuthorityType> getPARTYIDENTIFICATIONID() {
        if (PARTYIDENTIFICATIONID == null) {
            PARTYIDENTIFICATIONID = new ArrayList<>();
        }
        return PARTYIDENTIFICATIONID;
    }
}
