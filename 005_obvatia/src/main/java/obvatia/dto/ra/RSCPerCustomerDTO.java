/*
 * Links a customer id to a contract id; RSContractsDTO nests a list of these, and the underscored
 * names become the JSON keys unchanged.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSCPerCustomerDTO implements Serializable {

    private long customer_id;

    private long rsContractsDto_id;
    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public void setRsContractsDto_id(long rsContractsDto_id) {
        this.rsContractsDto_id = rsContractsDto_id;
    }
}
