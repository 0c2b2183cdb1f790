package obvatia.dto.inwatec;

import java.io.Serializable;

public class DTOPackingNoteLine implements Serializable {

    private String productCode;
    private String sizeCode;
    private String fmDesc;
    private int bundleQty;
    private int expectedStacks;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setFmDesc(String fmDesc) {
        this.fmDesc = fmDesc;
    }

    public void setBundleQty(int bundleQty) {
        this.bundleQty = bundleQty;
    }

    public void setExpectedStacks(int expectedStacks) {
        this.expectedStacks = expectedStacks;
    }
}
