/*
 * Carries one reason code and its settings as a plain data holder for JSON and Java serialization.
 * The class has setters but no getters, so values leave the object only through Jackson, which the
 * class annotation lets read private fields directly, or through Java serialization of the whole
 * object. Each setter stores its argument as given, with no checks.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReasonCodeDTO implements Serializable {

    private long reasonCode_ID;
    private String code;
    private String description;
    private String undeliverableReason;
    private String inventoryReason;
    private String lossChargeReason;
    private String billingReason;
    private String orderingReason;
    /**
     * Held as a plain int with no range check here; if the setter is never called the value is 0.
     */
    private int undeliverableOption;
    private boolean firstIssueReason;
    /**
     * Like the other reason fields this is a String rather than a boolean, and a null one is
     * written to JSON as null under Jackson's default settings.
     */
    private String gainLostReason;
    private boolean byPassCustomerInsurance;
    private boolean noScanDelivery;

    public void setReasonCode_ID(long reasonCode_ID) {
        this.reasonCode_ID = reasonCode_ID;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUndeliverableReason(String undeliverableReason) {
        this.undeliverableReason = undeliverableReason;
    }

    public void setInventoryReason(String inventoryReason) {
        this.inventoryReason = inventoryReason;
    }

    public void setLossChargeReason(String lossChargeReason) {
        this.lossChargeReason = lossChargeReason;
    }

    public void setBillingReason(String billingReason) {
        this.billingReason = billingReason;
    }

    public void setOrderingReason(String orderingReason) {
        this.orderingReason = orderingReason;
    }

    public void setUndeliverableOption(int undeliverableOption) {
        this.undeliverableOption = undeliverableOption;
    }

    public void setFirstIssueReason(boolean firstIssueReason) {
        this.firstIssueReason = firstIssueReason;
    }

    public void setGainLostReason(String gainLostReason) {
        this.gainLostReason = gainLostReason;
    }

    public void setByPassCustomerInsurance(boolean byPassCustomerInsurance) {
        this.byPassCustomerInsurance = byPassCustomerInsurance;
    }

    public void setNoScanDelivery(boolean noScanDelivery) {
        this.noScanDelivery = noScanDelivery;
    }
}
