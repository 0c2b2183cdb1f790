/*
 * Persistent residential item identified by primary and secondary ID strings. It holds two
 * business units, a client, a product, a status, a delivery-note line scan and an image count.
 * makeScan turns it into a ResidentialItemScan stamped with the session and the current time, and
 * only product, client, customer and status come from this item.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;

public class RaggedResidentialItem extends PersistentObject {

    /**
     * businessunit and internalProcessingBusinessUnit are separate references that may differ;
     * makeScan copies neither of them into the scan.
     */
    private BusinessUnit businessunit;
    private Client client;
    private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
    private Product product;
    private BusinessUnit internalProcessingBusinessUnit;
    private Status status;
    private String primaryID;
    private String secondaryID;
    /**
     * Reads 0 until set; makeScan does not carry it into the scan.
     */
    private int numberOfImages;

    public RaggedResidentialItem() {
        this(-1);
    }

    public RaggedResidentialItem(long id) {
        super(id);
    }

    public BusinessUnit getBusinessunit() {
        return businessunit;
    }

    public void setBusinessunit(BusinessUnit businessunit) {
        this.businessunit = businessunit;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan() {
        return clientDeliveryNoteLineScan;
    }

    public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
        this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public BusinessUnit getInternalProcessingBusinessUnit() {
        return internalProcessingBusinessUnit;
    }

    public void setInternalProcessingBusinessUnit(BusinessUnit internalProcessingBusinessUnit) {
        this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Builds a new scan through ResidentialItemScan's package-private constructor and stores
     * nothing on this item. A null session is accepted and gives a scan with no business unit or
     * station.
     */
    public ResidentialItemScan makeScan(UserSession session, TransactionType transactionType) {
        return new ResidentialItemScan(session, this, transactionType);
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public void setNumberOfImages(int numberOfImages) {
        this.numberOfImages = numberOfImages;
    }
}
