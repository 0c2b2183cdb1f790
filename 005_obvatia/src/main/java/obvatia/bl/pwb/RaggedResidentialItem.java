package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;

public class RaggedResidentialItem extends PersistentObject {

    private BusinessUnit businessunit;
    private Client client;
    private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
    private Product product;

    public RaggedResidentialItem() {
        this(-1);
    }

    public RaggedResidentialItem(long id) {
        super(id);
    }

    public BusinessUnit getBusinessunit() {
        return businessunit;
    }

    public Client getClient() {
        return client;
    }

    public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
        this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
    }

    public Product getProduct() {
        return product;
    }
}
