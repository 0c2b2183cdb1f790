package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Date;

public class PlantInvoiceFrequency extends PersistentObject {
    private Date correctionDate;
    private InvoiceFrequency invoiceFrequency;
    private Plant plant;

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

    public void fillDefaultValues() {
        correctionDate = null;
        invoiceFrequency = null;
        plant = null;
    }
}
