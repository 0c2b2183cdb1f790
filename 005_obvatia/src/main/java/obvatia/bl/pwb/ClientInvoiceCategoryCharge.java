/*
 * Holds one charge rule of a ClientInvoiceCategory: a fixed-amount flag, an int frequency, old and
 * new amounts, a price for the delivery note, a start date and a special charge id.
 * ClientDeliveryNoteSpecCharge refers to these objects through its specialCharge field. No method
 * here chooses between oldAmount and newAmount, so both are simply kept side by side.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class ClientInvoiceCategoryCharge extends PersistentObject {

    private ClientInvoiceCategory clientInvoiceCategory;
    private boolean fixedAmount;
    private int frequency;
    private double newAmount;
    private double oldAmount;
    /**
     * Boxed and nullable, while the amounts above are primitive doubles that read 0.0 when unset.
     */
    private Double priceondelnote;
    /**
     * java.sql.Date is mutable and the getter returns the stored object, so editing the returned
     * date in place changes this charge.
     */
    private Date startDate;
    private long specialChargeID;

    public ClientInvoiceCategoryCharge() {
        this(-1);
    }

    public ClientInvoiceCategoryCharge(long id) {
        super(id);
    }

    public ClientInvoiceCategory getClientInvoiceCategory() {
        return clientInvoiceCategory;
    }

    public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
        this.clientInvoiceCategory = clientInvoiceCategory;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public Double getPriceondelnote() {
        return priceondelnote;
    }

    public void setPriceondelnote(Double priceondelnote) {
        this.priceondelnote = priceondelnote;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public long getSpecialChargeID() {
        return specialChargeID;
    }

    public void setSpecialChargeID(long specialChargeID) {
        this.specialChargeID = specialChargeID;
    }
}
