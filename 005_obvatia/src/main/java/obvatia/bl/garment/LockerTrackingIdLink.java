/*
 * Pairs a tracking id string with a Customer as a PersistentObject bean. Locker holds a reference
 * to it, and neither value is checked when set, so both start null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class LockerTrackingIdLink extends PersistentObject {

    private Customer customer;
    private String lockerTrackingId;

    public LockerTrackingIdLink() {
        this(-1);
    }

    public LockerTrackingIdLink(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getLockerTrackingId() {
        return lockerTrackingId;
    }

    public void setLockerTrackingId(String lockerTrackingId) {
        this.lockerTrackingId = lockerTrackingId;
    }
}
