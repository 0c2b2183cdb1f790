/*
 * Links a plant to an invoice frequency, with a correction date and a document type. Construction
 * clears the plant, the frequency and the date to null and sets the document type to 1.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;

public class PlantInvoiceFrequency extends PersistentObject {
    private Date correctionDate;
    private InvoiceFrequency invoiceFrequency;
    private Plant plant;
    /** The documents the frequency is used for (1 invoices, 2 statements), as PLANTINVOICEFREQUENCY.DOCUMENTTYPE is read. */
    private int documentType;

    public PlantInvoiceFrequency() {
        this(-1);
    }

    public PlantInvoiceFrequency(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getCorrectionDate() {
        return correctionDate;
    }

    public void setCorrectionDate(Date correctionDate) {
        this.correctionDate = correctionDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    /**
     * The document type defaults to 1 rather than 0, so a new record stands for the first kind of
     * document until setDocumentType changes it. This method does not call any superclass reset.
     */
    public void fillDefaultValues() {
        correctionDate = null;
        invoiceFrequency = null;
        plant = null;
        documentType = 1;
    }
}
