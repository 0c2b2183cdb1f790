/*
 * Records what sits at one sort session location: the client and its delivery note, plus copies of
 * customer, delivery point, department, room and client details kept as separate text and number
 * fields.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocContents extends PersistentObject {

    /**
     * client and the copied values below are independent. Setting a new client does not update
     * clientNumber, clientSearchName, room or the department fields, so the caller must set them
     * together to keep them consistent.
     */
    private Client client;
    private ClientDeliveryNote clientDeliveryNote;
    private String customerName;
    private String deliveryPointCode;
    private String departmentDescription;
    /**
     * Links back to the location this entry belongs to. The location class has no field for its
     * contents, so the link runs only from contents to location.
     */
    private LTXSortSessionLocation ltxSortSessionLocation;
    private String room;
    /**
     * clientNumber and departmentNumber are longs that stay 0 until set, while the department
     * description and room are text that stays null.
     */
    private long clientNumber;
    private String clientSearchName;
    private long departmentNumber;

    public LTXSortSessionLocContents() {
        this(-1);
    }

    public LTXSortSessionLocContents(long id) {
        super(id);
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public ClientDeliveryNote getClientDeliveryNote() {
        return clientDeliveryNote;
    }

    public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
        this.clientDeliveryNote = clientDeliveryNote;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }

    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public LTXSortSessionLocation getLtxSortSessionLocation() {
        return ltxSortSessionLocation;
    }

    public void setLtxSortSessionLocation(LTXSortSessionLocation ltxSortSessionLocation) {
        this.ltxSortSessionLocation = ltxSortSessionLocation;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getClientSearchName() {
        return clientSearchName;
    }

    public void setClientSearchName(String clientSearchName) {
        this.clientSearchName = clientSearchName;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }
}
