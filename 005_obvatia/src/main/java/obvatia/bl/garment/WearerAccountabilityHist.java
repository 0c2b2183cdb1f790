/*
 * Records the quantities going in and out for one wearer inventory on a delivery date, together
 * with the customer. quantityIn and quantityOut are separate ints; no net value is computed and
 * neither is checked to be non-negative.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Date;

public class WearerAccountabilityHist extends PersistentObject {

    private Customer customer;
    private Date deliveryDate;
    /**
     * For example, 5 in and 3 out are stored as two fields, and the net of 2 must be worked out by
     * whoever reads them.
     */
    private int quantityIn;
    private int quantityOut;
    private WearerInventory wearerInventory;

    /**
     * Passes -1 to the id constructor.
     */
    public WearerAccountabilityHist() {
        this(-1);
    }

    public WearerAccountabilityHist(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getQuantityIn() {
        return quantityIn;
    }

    public void setQuantityIn(int quantityIn) {
        this.quantityIn = quantityIn;
    }

    public int getQuantityOut() {
        return quantityOut;
    }

    public void setQuantityOut(int quantityOut) {
        this.quantityOut = quantityOut;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }
}
