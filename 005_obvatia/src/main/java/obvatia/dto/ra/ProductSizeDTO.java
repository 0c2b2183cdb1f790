/*
 * Pairs a product id with a size id; the underscored field names become the JSON keys product_id
 * and size_id as written.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ProductSizeDTO implements Serializable {

    private long product_id;
    private long size_id;

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public void setSize_id(long size_id) {
        this.size_id = size_id;
    }
}
