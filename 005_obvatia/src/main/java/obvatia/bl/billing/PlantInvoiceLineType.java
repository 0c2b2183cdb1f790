/*
 * Assigns an invoice line type to a plant together with a sequence number. All three values are
 * plain references or numbers, and nothing here checks ordering or uniqueness of sequence numbers.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantInvoiceLineType extends PersistentObject {
    private InvoiceLineType invoiceLineType;
    private int sequenceNumber;
    private Plant plant;

    public PlantInvoiceLineType() {
        this(-1);
    }

    public PlantInvoiceLineType(long id) {
        super(id);
        fillDefaultValues();
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    /**
     * Resets the line type and sequence number but leaves the plant reference as it is; on a new
     * instance the plant is null by Java default.
     */
    public void fillDefaultValues() {
        invoiceLineType = null;
        sequenceNumber = 0;
    }
}
