/*
 * Pairs a Wearer with a Customer under a name and an emblem name, with an active flag. Values are
 * only stored and read back, with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class SalesWearer extends PersistentObject {

    /**
     * Starts false, as a boolean field does, until setActive is called.
     */
    private boolean active;
    private Customer customer;
    private String emblemName;
    private String name;
    /**
     * Stays null until set, and nothing here keeps name or emblemName in step with this wearer.
     */
    private Wearer wearer;

    public SalesWearer() {
        this(-1);
    }

    public SalesWearer(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }
}
