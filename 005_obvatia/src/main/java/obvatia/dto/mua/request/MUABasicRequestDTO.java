package obvatia.dto.mua.request;

import java.io.Serializable;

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
