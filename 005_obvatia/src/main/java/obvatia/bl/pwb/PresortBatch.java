/*
 * Persistent presort subdivision of a Batch, with a delivery date, a presort number, a closed flag
 * and the int rdnCreated. All fields are plain values set through setters, with no checks.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class PresortBatch extends PersistentObject {

    private Batch batch;
    /**
     * False for a new instance until setClosed(true) is called.
     */
    private boolean closed;
    private Date deliveryDate;
    /**
     * presortNumber and rdnCreated are primitives, so they read 0 until set, and nothing here
     * limits their range.
     */
    private int presortNumber;
    private int rdnCreated;

    public PresortBatch() {
        this(-1);
    }

    public PresortBatch(long id) {
        super(id);
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getPresortNumber() {
        return presortNumber;
    }

    public void setPresortNumber(int presortNumber) {
        this.presortNumber = presortNumber;
    }

    public int getRdnCreated() {
        return rdnCreated;
    }

    public void setRdnCreated(int rdnCreated) {
        this.rdnCreated = rdnCreated;
    }
}
