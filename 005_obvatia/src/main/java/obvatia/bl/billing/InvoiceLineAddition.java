/*
 * Stores an addition to an invoice line: a quantity, a sequence number and the wearer employment
 * it concerns, dated by week and year. The fields are read and written only through plain
 * accessors. The id constructor resets them all to zero or null through fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmployment;

public class InvoiceLineAddition extends PersistentObject {
    private double quantity;
    /**
     * sequenceNumber is stored as given, and nothing here keeps it unique or ordered among
     * additions.
     */
    private int sequenceNumber;
    private WearerEmployment wearerEmployment;
    private int week;
    private int year;

    /**
     * Passes -1 to the id constructor, which then applies the defaults.
     */
    public InvoiceLineAddition() {
        this(-1);
    }

    public InvoiceLineAddition(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void fillDefaultValues() {
        quantity = 0;
        sequenceNumber = 0;
        wearerEmployment = null;
        week = 0;
        year = 0;
    }
}
