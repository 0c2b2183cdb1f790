/*
 * Stand-in for the generated XML binding class HEADER of the TEAPPSXML e-invoice format (not
 * available here); called members only.
 */
package teapps;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class HEADER {
    protected String INVOICEID;
    protected INCType INVOICETYPE;
    protected String METHODOFCHARGE;
    protected INVOICEDATE INVOICEDATE;
    protected PaymentType TERMSOFPAYMENT;
    protected CURRENCY CURRENCY;
    protected List<ORDERINFORMATION> ORDERINFORMATION;
    protected List<FtType> FREETEXT;

    public void setINVOICEID(String value) {
        this.INVOICEID = value;
    }

    public void setINVOICETYPE(INCType value) {
        this.INVOICETYPE = value;
    }

    public void setMETHODOFCHARGE(String value) {
        this.METHODOFCHARGE = value;
    }

    public void setINVOICEDATE(INVOICEDATE value) {
        this.INVOICEDATE = value;
    }

    public void setTERMSOFPAYMENT(PaymentType value) {
        this.TERMSOFPAYMENT = value;
    }

    public void setCURRENCY(CURRENCY value) {
        this.CURRENCY = value;
    }

    public List<ORDERINFORMATION> getORDERINFORMATION() {
        if (ORDERINFORMATION == null) {
            ORDERINFORMATION = new ArrayList<>();
        }
        return ORDERINFORMATION;
    }

    public List<FtType> getFREETEXT() {
        if (FREETEXT == null) {
            FREETEXT = new ArrayList<>();
        }
        return FREETEXT;
    }
}
