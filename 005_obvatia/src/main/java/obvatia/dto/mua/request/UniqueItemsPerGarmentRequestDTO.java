/*
 * Request body that names one wearer and one wearer inventory entry, and supplies both the
 * wearer's and the customer's language codes. Jackson sets the fields directly and code reads them
 * through getters; missing IDs read as 0.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueItemsPerGarmentRequestDTO implements Serializable {

    private String wearerLanguageCode;
    private String customerLanguageCode;
    private long wearerID;
    private long wearerInventoryID;

    public String getWearerLanguageCode() {
        return wearerLanguageCode;
    }

    public String getCustomerLanguageCode() {
        return customerLanguageCode;
    }

    public long getWearerID() {
        return wearerID;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }
}
