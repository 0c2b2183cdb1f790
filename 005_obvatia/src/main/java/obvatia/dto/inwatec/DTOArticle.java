/*
 * Describes one article line for JSON transfer: product and size codes with descriptions, a
 * finishing method, quantities and weights. It exposes setters only; Jackson reads the private
 * fields through field visibility ANY, so all nine fields still appear in the output.
 */
package obvatia.dto.inwatec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOArticle implements Serializable {

    private String productCode;
    private String productDesc;
    private String sizeCode;
    private String sizeDesc;
    private String finishingMethodDesc;
    /**
     * Both quantities are ints and both weights are doubles. No unit is fixed here, and no
     * relation between them, such as stack weight against product weight, is checked.
     */
    private int toBePackedQty;
    private int stackQty;
    private double productWeight;
    private double stackWeight;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeDesc(String sizeDesc) {
        this.sizeDesc = sizeDesc;
    }

    public void setFinishingMethodDesc(String finishingMethodDesc) {
        this.finishingMethodDesc = finishingMethodDesc;
    }

    public void setToBePackedQty(int toBePackedQty) {
        this.toBePackedQty = toBePackedQty;
    }

    public void setStackQty(int stackQty) {
        this.stackQty = stackQty;
    }

    public void setProductWeight(double productWeight) {
        this.productWeight = productWeight;
    }

    public void setStackWeight(double stackWeight) {
        this.stackWeight = stackWeight;
    }
}
