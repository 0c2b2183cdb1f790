package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortSessionLocContents extends PersistentObject {

    private Client client;
    private ClientDeliveryNote clientDeliveryNote;
    private String customerName;
    private String deliveryPointCode;
    private String departmentDescription;
    private LTXSortSessionLocation ltxSortSessionLocation;
    private String room;

    public LTXSortSessionLocContents() {
        this(-1);
    }

    public LTXSortSessionLocContents(long id) {
        super(id);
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

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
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
}
