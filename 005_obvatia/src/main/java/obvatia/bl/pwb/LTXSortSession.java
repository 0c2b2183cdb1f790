/*
 * Ties one sort session to a batch, a customer and a sorting station, plus an int sort type, as a
 * persistent record. LTXSortSessionLocation points back to a session, while the session holds no
 * list of its locations, so the link runs one way only.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class LTXSortSession extends PersistentObject {

    private Batch batch;
    private Customer customer;
    private LTXSortingStation ltxSortingStation;
    private int sortType;

    public LTXSortSession() {
        this(-1);
    }

    public LTXSortSession(long id) {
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

    public LTXSortingStation getLtxSortingStation() {
        return ltxSortingStation;
    }

    public void setLtxSortingStation(LTXSortingStation ltxSortingStation) {
        this.ltxSortingStation = ltxSortingStation;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
}
