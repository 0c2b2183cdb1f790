/*
 * Holds one contact person of a customer: number, name, phone, mobile, email, active flag,
 * function ID and invoice-contact flag. Only setters exist, so the object is filled in code and
 * written out by Jackson through its private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactPersonDTO implements Serializable {

    /**
     * originalID and customerID are primitives and read as 0 when unset, and JSON output cannot
     * tell that apart from a real zero ID.
     */
    private long originalID;
    private long customerID;
    private int number;
    private String name;
    private String phoneNumber;
    private String mobileNumber;
    private String email;
    private boolean active;
    private long contactPersonFunctionID;
    /**
     * invoiceContactPerson and active are primitive booleans, so both serialize as false unless a
     * setter is called.
     */
    private boolean invoiceContactPerson;

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setContactPersonFunctionID(long contactPersonFunctionID) {
        this.contactPersonFunctionID = contactPersonFunctionID;
    }

    public void setInvoiceContactPerson(boolean invoiceContactPerson) {
        this.invoiceContactPerson = invoiceContactPerson;
    }
}
