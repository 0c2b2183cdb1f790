/*
 * Abstract base adding a SupplierDelDays delivery-day reference to PersistentObject, so it can
 * only be used through a subclass.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;

public abstract class SupplierCommon extends PersistentObject {

    private SupplierDelDays deliveryDay;

    /**
     * Defaults the id to -1 for subclasses that call super().
     */
    public SupplierCommon() {
        this(-1);
    }

    public SupplierCommon(long id) {
        super(id);
    }

    public SupplierDelDays getDeliveryDay() {
        return deliveryDay;
    }

    public void setDeliveryDay(SupplierDelDays deliveryDay) {
        this.deliveryDay = deliveryDay;
    }
}
