package obvatia.bl.pwb;

import java.io.Serializable;

public class DTOSelectProductSizeFinMethod implements Serializable {

    private String finishingMethodCode;
    private String finishingMethodDescription;
    private long finishingMethodID;
    private String productCode;
    private String productDescription;
    private long productID;
    private String shortCode;
    private String sizeCode;
    private long sizeID;

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }
}
