/*
 * Describes one product in a return-items response: its ID, code, description and color, plus a
 * size definition ID with a size code and a size description. The four product fields have both
 * getters and setters. The three size fields are set-only and reach the JSON through field
 * visibility ANY.
 */
package obvatia.dto.bpa.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BPAReturnProductDTO implements Serializable {

    private long productId;
    private String productCode;
    private String productDescription;
    private String productColor;
    /**
     * The size definition ID is a long that stays 0 when no size is set. The size code and
     * description beside it are separate strings that this class does not derive from the ID.
     */
    private long sizeDefinitionId;
    private String productSizeCode;
    private String productSizeDescription;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductColor() {
        return productColor;
    }

    public void setProductColor(String productColor) {
        this.productColor = productColor;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public void setProductSizeCode(String productSizeCode) {
        this.productSizeCode = productSizeCode;
    }

    public void setProductSizeDescription(String productSizeDescription) {
        this.productSizeDescription = productSizeDescription;
    }
}
