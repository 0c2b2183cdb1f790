/*
 * Holds one contact person of a client: address, email, fax, name, phone, an invoice-sending code,
 * a number, a contact type and a char dbFlag. The class implements IPOChild. The owning client is
 * recorded only by its long id, not by a Client reference.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;

public class ClientContactPerson extends PersistentObject implements IPOChild {

    /**
     * Field initializers run after super(id) returns, so every new instance from either
     * constructor starts with dbFlag 'X'. The setter may replace it with any char.
     */
    private char dbFlag = 'X';
    /**
     * Held by reference, so changes made to the Address object show through this contact.
     */
    private Address address;
    private long clientID;
    private String email;
    private String fax;
    private String name;
    private String phone;
    private int sendInvoiceBy;
    private long contactPersonNumber;
    private int contactType;

    public ClientContactPerson() {
        this(-1);
    }

    public ClientContactPerson(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(int sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public long getContactPersonNumber() {
        return contactPersonNumber;
    }

    public void setContactPersonNumber(long contactPersonNumber) {
        this.contactPersonNumber = contactPersonNumber;
    }

    public int getContactType() {
        return contactType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }
}
