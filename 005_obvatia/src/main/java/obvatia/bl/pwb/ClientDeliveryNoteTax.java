/*
 * Stores one tax row for a client delivery note: the base amount, the percentage, the resulting
 * amount and the tax group. The note is held by its numeric id, not by the ClientDeliveryNote
 * reference that lines and special charges use.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;

public class ClientDeliveryNoteTax extends PersistentObject {

    /**
     * The three amounts are set separately. Nothing here derives taxamount from overamount and
     * taxpercentage, so callers must keep them in step.
     */
    private double overamount;
    private double taxpercentage;
    private double taxamount;
    private TaxGroup taxgroup;
    private long clientDeliveryNoteID;

    public ClientDeliveryNoteTax() {
        this(-1);
    }

    public ClientDeliveryNoteTax(long id) {
        super(id);
    }

    public double getOveramount() {
        return overamount;
    }

    public void setOveramount(double overamount) {
        this.overamount = overamount;
    }

    public double getTaxpercentage() {
        return taxpercentage;
    }

    public void setTaxpercentage(double taxpercentage) {
        this.taxpercentage = taxpercentage;
    }

    public double getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(double taxamount) {
        this.taxamount = taxamount;
    }

    public TaxGroup getTaxgroup() {
        return taxgroup;
    }

    public void setTaxgroup(TaxGroup taxgroup) {
        this.taxgroup = taxgroup;
    }

    public long getClientDeliveryNoteID() {
        return clientDeliveryNoteID;
    }

    public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
        this.clientDeliveryNoteID = clientDeliveryNoteID;
    }
}
