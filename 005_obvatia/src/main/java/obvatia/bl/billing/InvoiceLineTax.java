package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineTax extends PersistentObject {
    private double amount;
    private double percentage;

    public InvoiceLineTax() {
        this(-1);
    }

    public InvoiceLineTax(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public void fillDefaultValues() {
        amount = 0;
        percentage = 0;
    }
}
