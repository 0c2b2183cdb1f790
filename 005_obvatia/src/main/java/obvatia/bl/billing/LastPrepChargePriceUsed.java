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

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }
}
