/*
 * A last-price record keyed by customer link id and an int type, which starts at 0.
 */
package obvatia.bl.billing;

public class LastCustomerPriceUsed extends AbstractLastPriceUsed {
    private int type;

    public LastCustomerPriceUsed() {
        this(-1);
    }

    public LastCustomerPriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        type = 0;
    }

    /**
     * Matches only an object of exactly this class, not a subclass, with equal customer link id
     * and type. A null argument throws a NullPointerException at getClass.
     */
    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other.getClass() == getClass() && other.getCustomerLinkId() == getCustomerLinkId()
                && ((LastCustomerPriceUsed) other).type == type;
    }
}
