package obvatia.dto.la;

import java.io.Serializable;

public class LAUniqueItemDTO implements Serializable {

    private long customerProductID;
    private StringBuilder uniqueItemsSB;

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public StringBuilder getUniqueItemsSB() {
        return uniqueItemsSB;
    }

    public void setUniqueItemsSB(StringBuilder uniqueItemsSB) {
        this.uniqueItemsSB = uniqueItemsSB;
    }
}
