/*
 * Price of a wearer inventory item that applies from a start date. Like WearerEmpPrice, it
 * implements IPOChild and IPOPrice and has the same fields apart from the owner type, and nothing
 * is checked or derived.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class WearerInvPrice extends PersistentObject implements IPOChild, IPOPrice {

    private double price;
    private Date startDate;
    private WearerInventory wearerInventory;
    /**
     * Starts as 'X'; only setDbFlag changes it.
     */
    private char dbFlag = 'X';

    /**
     * Delegates with -1 as the id.
     */
    public WearerInvPrice() {
        this(-1);
    }

    public WearerInvPrice(long id) {
        super(id);
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Date getStartDate() {
        return startDate;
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

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
