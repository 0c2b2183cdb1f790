/*
 * A last-price record keyed by customer link id and a reason code, where the reason code may be
 * null.
 */
package obvatia.bl.billing;

import obvatia.bl.garment.ReasonCode;

public class LastPrepChargePriceUsed extends AbstractLastPriceUsed {
    private ReasonCode reasonCode;

    public LastPrepChargePriceUsed() {
        this(-1);
    }

    public LastPrepChargePriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        reasonCode = null;
    }

    /**
     * Compares the reason codes by ID through idOf, not by reference, so two distinct ReasonCode
     * objects with the same ID match.
     */
    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other.getClass() == getClass() && other.getCustomerLinkId() == getCustomerLinkId()
                && idOf(((LastPrepChargePriceUsed) other).reasonCode) == idOf(reasonCode);
    }

    /**
     * Maps null to -1 so two records without a reason code match each other. As a result, a reason
     * code whose ID is -1 also matches a missing one.
     */
    private static long idOf(ReasonCode reasonCode) {
        return reasonCode == null ? -1 : reasonCode.getID();
    }
}
