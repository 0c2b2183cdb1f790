/*
 * A last-price record keyed by customer link id and an emblem template line id, which starts at 0.
 */
package obvatia.bl.billing;

public class LastEmblemPriceUsed extends AbstractLastPriceUsed {
    private long emblemTemplateLineId;

    public LastEmblemPriceUsed() {
        this(-1);
    }

    public LastEmblemPriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getEmblemTemplateLineId() {
        return emblemTemplateLineId;
    }

    public void setEmblemTemplateLineId(long emblemTemplateLineId) {
        this.emblemTemplateLineId = emblemTemplateLineId;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        emblemTemplateLineId = 0;
    }

    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other.getClass() == getClass() && other.getCustomerLinkId() == getCustomerLinkId()
                && ((LastEmblemPriceUsed) other).emblemTemplateLineId == emblemTemplateLineId;
    }
}
