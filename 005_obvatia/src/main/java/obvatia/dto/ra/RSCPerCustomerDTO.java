package obvatia.dto.ra;

import java.io.Serializable;

public class RSCPerCustomerDTO implements Serializable {

    private long customer_id;

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }
}
