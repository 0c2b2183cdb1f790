package obvatia.bl.billing;

public class LastSpecialChargePriceUsed extends AbstractLastPriceUsed {
    private long specialChargeId;

    public LastSpecialChargePriceUsed() {
        this(-1);
    }

    public LastSpecialChargePriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public void setSpecialChargeId(long specialChargeId) {
        this.specialChargeId = specialChargeId;
    }
}
