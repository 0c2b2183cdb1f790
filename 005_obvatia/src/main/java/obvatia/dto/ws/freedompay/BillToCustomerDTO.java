package obvatia.dto.ws.freedompay;

import java.io.Serializable;

public class BillToCustomerDTO implements Serializable {

    private long customerDefaultBUID;
    private long customerID;
    private String customerZipCode;
    private String customerName;

    public long getCustomerDefaultBUID() {
        return customerDefaultBUID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public String getCustomerZipCode() {
        return customerZipCode;
    }

    public String getCustomerName() {
        return customerName;
    }
}
