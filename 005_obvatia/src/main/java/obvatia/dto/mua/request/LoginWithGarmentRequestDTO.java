/*
 * Request body carrying a garment ID code, a fullIDCode flag and a customer ID. Jackson sets all
 * three through field access and code reads them back through the getters. Absent values stay
 * null, false or 0.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LoginWithGarmentRequestDTO implements Serializable {

    private boolean fullIDCode;
    private String idCode;
    private long customerID;

    public boolean isFullIDCode() {
        return fullIDCode;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getCustomerID() {
        return customerID;
    }
}
