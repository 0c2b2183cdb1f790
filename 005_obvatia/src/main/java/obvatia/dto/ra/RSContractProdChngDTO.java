/*
 * Holds a changes count with a rent price for one contract product id; rentPrice is a boxed
 * Double, so it may be null, unlike the primitive fields that default to 0.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractProdChngDTO implements Serializable {

    private long rsContractProdDto_id;
    private int changes;
    private Double rentPrice;

    public void setRsContractProdDto_id(long rsContractProdDto_id) {
        this.rsContractProdDto_id = rsContractProdDto_id;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }
}
