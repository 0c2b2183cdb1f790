/*
 * Carries a work order response: its ID, customer and wearer names, remark, type code and whether
 * phased delivery is allowed. Only customerName has a getter; Jackson writes the rest straight
 * from the fields.
 */
package obvatia.dto.wof.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderResponseDTO implements Serializable {

    private long workOrderID;
    private String customerName;
    private String wearerName;
    private String workOrderRemark;
    /**
     * An int code; this class does not check it against any set of types.
     */
    private int workOrderType;
    private boolean allowPhaseDelivery;

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setWorkOrderRemark(String workOrderRemark) {
        this.workOrderRemark = workOrderRemark;
    }

    public void setWorkOrderType(int workOrderType) {
        this.workOrderType = workOrderType;
    }

    public void setAllowPhaseDelivery(boolean allowPhaseDelivery) {
        this.allowPhaseDelivery = allowPhaseDelivery;
    }
}
