/*
 * A last-price record keyed by customer link id and a special charge id, which starts at 0.
 */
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

    public long getSpecialChargeId() {
        return specialChargeId;
    }

    public void setSpecialChargeId(long specialChargeId) {
        this.specialChargeId = specialChargeId;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        specialChargeId = 0;
    }

    /**
     * Records match only when they are of exactly this class with equal customer link and special
     * charge ids. Because the class test comes first the cast cannot fail, but a null argument
     * throws.
     */
    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other.getClass() == getClass() && other.getCustomerLinkId() == getCustomerLinkId()
                && ((LastSpecialChargePriceUsed) other).specialChargeId == specialChargeId;
    }
}
