/*
 * Request body for a repair scan: the scanned idCode with its fullIDCode flag, the wearer and
 * customer IDs, and the wearer's language code. Jackson sets every field directly, and the class
 * exposes only getters.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RepairScanRequestDTO implements Serializable {

    private String wearerLanguageCode;
    private long customerID;
    private long wearerID;
    private boolean fullIDCode;
    private String idCode;

    public String getWearerLanguageCode() {
        return wearerLanguageCode;
    }

    public long getCustomerID() {
        return customerID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public boolean isFullIDCode() {
        return fullIDCode;
    }

    public String getIdCode() {
        return idCode;
    }
}
