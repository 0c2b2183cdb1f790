package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteTax extends PersistentObject {

    private double overamount;
    private double taxpercentage;

    public ClientDeliveryNoteTax() {
        this(-1);
    }

    public ClientDeliveryNoteTax(long id) {
        super(id);
    }

    public double getOveramount() {
        return overamount;
    }

    public void setOveramount(double overamount) {
        this.overamount = overamount;
    }

    public double getTaxpercentage() {
        return taxpercentage;
    }
}
