/*
 * Describes one garment product for a wearer by ID, description and image. Jackson writes all
 * three fields, though only the ID and image have getters for code.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentPerWearerDTO implements Serializable {

    private long productID;
    private String productDescription;
    /**
     * productImage is a plain String, and this class puts no format on it.
     */
    private String productImage;

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }
}
