/*
 * Stand-in for the generated XML binding class ADDRESS of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ADDRESS {
    protected String STREETADDRESS1;
    protected String STREETADDRESS2;
    protected String POSTALCODE;
    protected String POSTOFFICE;
    protected String COUNTRYCODE;

    public void setSTREETADDRESS1(String value) {
        this.STREETADDRESS1 = value;
    }

    public void setSTREETADDRESS2(String value) {
        this.STREETADDRESS2 = value;
    }

    public void setPOSTALCODE(String value) {
        this.POSTALCODE = value;
    }

    public void setPOSTOFFICE(String value) {
        this.POSTOFFICE = value;
    }

    public void setCOUNTRYCODE(String value) {
        this.COUNTRYCODE = value;
    }
}
