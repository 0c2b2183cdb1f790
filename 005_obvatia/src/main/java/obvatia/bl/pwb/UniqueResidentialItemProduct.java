/*
 * Extends the item record with product-assignment data: assign date, product, size, specific color
 * and washing process, finishing method, an internal processing business unit and the
 * delivery-note line scan. Two factory methods build related objects from it: a ragged record that
 * copies a subset of its links, and a scan bound to this item.
 */
package obvatia.bl.pwb;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;

import java.sql.Date;

/**
 * Inherits every field and accessor of UniqueResidentialItem; the fields declared here are extra
 * and follow the same plain get/set pattern.
 */
public class UniqueResidentialItemProduct extends UniqueResidentialItem {

    private Date assignDate;
    private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;
    private Color specificColor;
    private WashingProcess specificWashingProcess;
    private BusinessUnit internalProcessingBusinessUnit;

    public UniqueResidentialItemProduct() {
        this(-1);
    }

    public UniqueResidentialItemProduct(long id) {
        super(id);
    }

    public Date getAssignDate() {
        return assignDate;
    }

    public void setAssignDate(Date assignDate) {
        this.assignDate = assignDate;
    }

    public ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan() {
        return clientDeliveryNoteLineScan;
    }

    public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
        this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Color getSpecificColor() {
        return specificColor;
    }

    public void setSpecificColor(Color specificColor) {
        this.specificColor = specificColor;
    }

    public WashingProcess getSpecificWashingProcess() {
        return specificWashingProcess;
    }

    public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
        this.specificWashingProcess = specificWashingProcess;
    }

    public BusinessUnit getInternalProcessingBusinessUnit() {
        return internalProcessingBusinessUnit;
    }

    public void setInternalProcessingBusinessUnit(BusinessUnit internalProcessingBusinessUnit) {
        this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
    }

    /**
     * The ragged record for this item: same ID, client, product and business units, with the
     * given rag status.
     */
    public RaggedResidentialItem makeRaggedResidentialItem(Status ragStatus) {
        // Passes this item's getID() value to the new record's constructor instead of -1 or a
        // fresh id, so the two records carry the same id.
        RaggedResidentialItem rri = new RaggedResidentialItem(getID());
        // The copies are shallow: the client, product, business units and line scan are the same
        // object instances, so a later change to one of them shows through both records.
        rri.setClient(getClient());
        // Reads the field directly where the other lines use getters; within this class both give
        // the same value.
        rri.setProduct(product);
        rri.setBusinessunit(getBusinessunit());
        rri.setInternalProcessingBusinessUnit(getInternalProcessingBusinessUnit());
        rri.setClientDeliveryNoteLineScan(getClientDeliveryNoteLineScan());
        // The given status is set in place of this item's own status, which is not copied;
        // finishing method, size, color, washing process, assign date, counters, dates and flags
        // are not copied either.
        rri.setStatus(ragStatus);
        return rri;
    }
    /**
     * Builds a scan from the session, this item and the transaction type, passing null as the
     * third constructor argument.
     */
    public ResidentialItemScan makeScan(UserSession session, TransactionType transactionType) {
        return new ResidentialItemScan(session, this, null, transactionType);
    }
}
