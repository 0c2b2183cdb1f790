package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class ClientInvoiceCategoryCharge extends PersistentObject {

    private ClientInvoiceCategory clientInvoiceCategory;
    private boolean fixedAmount;
    private int frequency;
    private double newAmount;
    private double oldAmount;
    private Double priceondelnote;
    private Date startDate;

    public ClientInvoiceCategoryCharge() {
        this(-1);
    }

    public ClientInvoiceCategoryCharge(long id) {
        super(id);
    }

    public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
        this.clientInvoiceCategory = clientInvoiceCategory;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public int getFrequency() {
        return frequency;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public Double getPriceondelnote() {
        return priceondelnote;
    }

    public Date getStartDate() {
        return startDate;
    }
}
