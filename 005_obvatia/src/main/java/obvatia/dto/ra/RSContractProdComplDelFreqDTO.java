/*
 * Pairs a contract product id with a delivery frequency int; its key rsContractProdDtoID differs
 * from rsContractProdDto_id used by sibling DTOs, so JSON readers must match each spelling.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractProdComplDelFreqDTO implements Serializable {

    private long rsContractProdDtoID;
    private int deliveryFrequency;

    public void setRsContractProdDtoID(long rsContractProdDtoID) {
        this.rsContractProdDtoID = rsContractProdDtoID;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }
}
