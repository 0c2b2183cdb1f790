/*
 * Request body with the wearer and customer IDs plus a language code for each. Jackson fills the
 * private fields directly, and the class has getters only, so code reads these values but never
 * sets them.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MUABasicRequestDTO implements Serializable {

    private long wearerID;
    private long customerID;
    private String wearerLanguageCode;
    private String customerLanguageCode;

    public long getWearerID() {
        return wearerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public String getWearerLanguageCode() {
        return wearerLanguageCode;
    }

    public String getCustomerLanguageCode() {
        return customerLanguageCode;
    }
}
