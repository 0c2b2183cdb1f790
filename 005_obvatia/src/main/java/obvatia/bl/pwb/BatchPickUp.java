/*
 * Ties one Batch to one Customer and one Day as a persistent record. The three references are set
 * independently, and nothing checks that they agree with the batch's own customer or day.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;

public class BatchPickUp extends PersistentObject {
    private Batch batch;
    private Customer customer;
    private Day day;

    public BatchPickUp() {
        this(-1);
    }

    public BatchPickUp(long id) {
        super(id);
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }
}
