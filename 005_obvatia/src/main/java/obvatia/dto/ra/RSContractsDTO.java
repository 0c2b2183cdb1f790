/*
 * One contract header with code, description, owning customer id and four flags, and with its
 * per-customer links nested as a list of RSCPerCustomerDTO. Getters exist only for contract_id and
 * customerID.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractsDTO implements Serializable {

    private long contract_id;
    private String code;
    private String description;
    /**
     * Primitive flags: a JSON document missing one deserializes it as false.
     */
    private boolean routeServiceContract;
    private boolean billingCanBeEdited;
    private boolean logisticsCanBeEdited;
    private boolean insuranceCanBeEdited;
    private long customerID;
    /**
     * Held by reference and nested inline in the JSON; each element's rsContractsDto_id is a
     * separate field that nothing here checks against contract_id.
     */
    private List<RSCPerCustomerDTO> rscPerCustomerList;

    public long getContract_id() {
        return contract_id;
    }

    public void setContract_id(long contract_id) {
        this.contract_id = contract_id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRouteServiceContract(boolean routeServiceContract) {
        this.routeServiceContract = routeServiceContract;
    }

    public void setBillingCanBeEdited(boolean billingCanBeEdited) {
        this.billingCanBeEdited = billingCanBeEdited;
    }

    public void setLogisticsCanBeEdited(boolean logisticsCanBeEdited) {
        this.logisticsCanBeEdited = logisticsCanBeEdited;
    }

    public void setInsuranceCanBeEdited(boolean insuranceCanBeEdited) {
        this.insuranceCanBeEdited = insuranceCanBeEdited;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setRscPerCustomerList(List<RSCPerCustomerDTO> rscPerCustomerList) {
        this.rscPerCustomerList = rscPerCustomerList;
    }
}
