/*
 * Ordering terms at one level for a parent known only by a numeric id, carrying a supplier
 * delivery day and an active switch.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;

public class AggSupplierOrderingTerms extends PersistentObject {
    /**
     * A plain int with no range check; a new object starts at level 0.
     */
    private int termsLevel;
    /**
     * Held as a raw id rather than an object reference, so nothing here confirms that the parent
     * exists; it defaults to 0.
     */
    private long parentID;
    private SupplierDelDays deliveryDay;
    private boolean active;

    public AggSupplierOrderingTerms() {
        this(-1);
    }

    public AggSupplierOrderingTerms(long id) {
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
}
