package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class WearerInvPrice extends PersistentObject {

    private char dbFlag;
    private double price;
    private Date startDate;
    private WearerInventory wearerInventory;

    public WearerInvPrice() {
        this(-1);
    }

    public WearerInvPrice(long id) {
        super(id);
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }
}
