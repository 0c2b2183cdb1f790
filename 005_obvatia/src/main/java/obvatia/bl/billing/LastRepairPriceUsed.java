/*
 * A last-price record keyed by customer link id and a repair type id, which starts at 0.
 */
package obvatia.bl.billing;

public class LastRepairPriceUsed extends AbstractLastPriceUsed {
    private long repairTypeId;

    public LastRepairPriceUsed() {
        this(-1);
    }

    public LastRepairPriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getRepairTypeId() {
        return repairTypeId;
    }

    public void setRepairTypeId(long repairTypeId) {
        this.repairTypeId = repairTypeId;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        repairTypeId = 0;
    }

    /**
     * Checks the exact class first, so a null argument throws and an object of another class
     * returns false before the cast. After that, the link id and the repair type id must both be
     * equal.
     */
    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other.getClass() == getClass() && other.getCustomerLinkId() == getCustomerLinkId()
                && ((LastRepairPriceUsed) other).repairTypeId == repairTypeId;
    }
}
