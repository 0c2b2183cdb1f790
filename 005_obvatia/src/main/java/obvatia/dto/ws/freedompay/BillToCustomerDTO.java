package obvatia.dto.ws.freedompay;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BillToCustomerDTO implements Serializable {

    private long customerDefaultBUID;
    private long customerID;
    private String customerZipCode;
    private String customerName;

    private long customerNumber;
    public long getCustomerDefaultBUID() {
        return customerDefaultBUID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public String getCustomerZipCode() {
        return customerZipCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    /**
     * The bill-to data of a customer: its number and name, its default business unit and the zip code
     * of its invoice address (the visit address when it has none).
     */
    public BillToCustomerDTO(Customer customer) {
        // customer must not be null, because this first getter call would throw.
        this.customerID = customer.getID();
        this.customerNumber = customer.getNumber();
        this.customerName = customer.getName();
        // -1 marks a customer without a default business unit.
        this.customerDefaultBUID = customer.getDefaultBU() == null ? -1 : customer.getDefaultBU().getID();
        // The invoice address wins. With an invoice zip, that zip is used; without an invoice
        // address, the visit address zip is used; with neither, the zip is null.
        Address address = customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getVisitAddress();
        this.customerZipCode = address == null ? null : address.getZipCode();
    }
}
