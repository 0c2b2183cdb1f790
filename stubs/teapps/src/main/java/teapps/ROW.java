/*
 * Stand-in for the generated XML binding class ROW of the TEAPPSXML e-invoice format (not available
 * here); called members only.
 */
package teapps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Lacks generated propOrder; element order here is not schema-fixed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ROW {
    protected String ROWNUMBER;
    protected ARTICLE ARTICLE;
    protected QUANTITY QUANTITY;
    protected String UNIT;
    protected PRICEPERUNIT PRICEPERUNIT;
    protected ROWTOTAL ROWTOTAL;
    protected VAT VAT;

    public void setROWNUMBER(String value) {
        this.ROWNUMBER = value;
    }

    public void setARTICLE(ARTICLE value) {
        this.ARTICLE = value;
    }

    public void setQUANTITY(QUANTITY value) {
        this.QUANTITY = value;
    }

    public void setUNIT(String value) {
        this.UNIT = value;
    }

    public void setPRICEPERUNIT(PRICEPERUNIT value) {
        this.PRICEPERUNIT = value;
    }

    public void setROWTOTAL(ROWTOTAL value) {
        this.ROWTOTAL = value;
    }

    public void setVAT(VAT value) {
        this.VAT = value;
    }
}
