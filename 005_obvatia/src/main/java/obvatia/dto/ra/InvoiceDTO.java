/*
 * Invoice header with an original ID, customer, country and state IDs, invoice date and number, a
 * billing Stop, minimum and prebilled amounts, tax status and a list of InvoiceLineDTO lines. Most
 * fields have both accessors, but invoiceLineList and minInvoiceAmount can only be set in code, so
 * their values leave the object only through Jackson's field access.
 */
package obvatia.dto.ra;

import java.util.List;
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
    /**
     * The list is null until setInvoiceLineList is called, and the setter keeps the caller's list
     * reference.
     */
    private List<InvoiceLineDTO> invoiceLineList;
    /**
     * invoiceDate is a long rather than a Date, so JSON carries the raw number.
     */
    private long invoiceDate;
    /**
     * stop is a billing-layer Stop object rather than a DTO. Jackson serializes it with all its
     * visible properties, and Java serialization of this invoice needs Stop to be Serializable or
     * it throws NotSerializableException.
     */
    private Stop stop;
    private double minInvoiceAmount;
    private double prebilledAmount;
    private long invoiceNumber;
    private int taxStatus;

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

    public void setInvoiceLineList(List<InvoiceLineDTO> invoiceLineList) {
        this.invoiceLineList = invoiceLineList;
    }

    public long getInvoiceDate() {
        return invoiceDate;
    }

    public Stop getStop() {
        return stop;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

    public double getPrebilledAmount() {
        return prebilledAmount;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public int getTaxStatus() {
        return taxStatus;
    }

    public void setOriginal_id(long original_id) {
        this.original_id = original_id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setInvoiceDate(long invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setPrebilledAmount(double prebilledAmount) {
        this.prebilledAmount = prebilledAmount;
    }

    public void setTaxStatus(int taxStatus) {
        this.taxStatus = taxStatus;
    }
}
