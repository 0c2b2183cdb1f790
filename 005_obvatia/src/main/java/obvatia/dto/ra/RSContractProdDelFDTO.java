/*
 * Gives a rent price for one contract product id at one delivery frequency; the price is a
 * nullable Double, while the id and frequency default to 0 when unset.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractProdDelFDTO implements Serializable {

    /**
     * Same key spelling, rsContractProdDto_id, as RSContractProdChngDTO.
     */
    private long rsContractProdDto_id;
    private int deliveryFrequency;
    private Double rentPrice;

    public void setRsContractProdDto_id(long rsContractProdDto_id) {
        this.rsContractProdDto_id = rsContractProdDto_id;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }
}
