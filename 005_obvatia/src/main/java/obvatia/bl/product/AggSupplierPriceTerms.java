/*
 * Price terms at one level for a parent known only by id, with a supplier delivery day, an active
 * switch and a volume-price switch; the fields match AggSupplierOrderingTerms plus volumePrice.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;

public class AggSupplierPriceTerms extends PersistentObject {
    private int termsLevel;
    private long parentID;
    private SupplierDelDays deliveryDay;
    private boolean active;
    /**
     * Defaults to false and is set independently of active, so a term can be inactive yet still be
     * marked as a volume price.
     */
    private boolean volumePrice;

    public AggSupplierPriceTerms() {
        this(-1);
    }

    public AggSupplierPriceTerms(long id) {
        super(id);
    }

    public int getTermsLevel() {
        return termsLevel;
    }

    public void setTermsLevel(int termsLevel) {
        this.termsLevel = termsLevel;
    }

    public long getParentID() {
        return parentID;
    }

    public void setParentID(long parentID) {
        this.parentID = parentID;
    }

    public SupplierDelDays getDeliveryDay() {
        return deliveryDay;
    }

    public void setDeliveryDay(SupplierDelDays deliveryDay) {
        this.deliveryDay = deliveryDay;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVolumePrice() {
        return volumePrice;
    }

    public void setVolumePrice(boolean volumePrice) {
        this.volumePrice = volumePrice;
    }
}
