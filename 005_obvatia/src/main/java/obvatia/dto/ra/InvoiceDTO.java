package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import obvatia.bl.billing.Stop;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InvoiceDTO implements Serializable {

    private long original_id;
    private long customerID;
    private long countryID;
    private long stateID;
    private ArrayList<InvoiceLineDTO> invoiceLineList;
    private Date invoiceDate;
    private Stop stop;
    private double minInvoiceAmount;

    public long getOriginal_id() {
        return original_id;
    }

    public long getCustomerID() {
        return customerID;
    }

    public long getCountryID() {
        return countryID;
    }

    public void setCountryID(long countryID) {
        this.countryID = countryID;
    }

    public long getStateID() {
        return stateID;
    }

    public void setStateID(long stateID) {
        this.stateID = stateID;
    }

    public void setInvoiceLineList(ArrayList<InvoiceLineDTO> invoiceLineList) {
        this.invoiceLineList = invoiceLineList;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public Stop getStop() {
        return stop;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }
}
