package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CreateLostItemFlagAndContactRequestDTO implements Serializable {

    private long automaticFlagID;
    private long wearerID;
    private long productID;
    private long customerID;

    public long getAutomaticFlagID() {
        return automaticFlagID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public long getProductID() {
        return productID;
    }

    public long getCustomerID() {
        return customerID;
    }
}
