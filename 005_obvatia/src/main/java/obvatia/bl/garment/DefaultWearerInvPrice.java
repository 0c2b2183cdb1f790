/*
 * Holds a price that takes effect from a start date for one StandardInventory, as a persistent
 * child object with a one-character dbFlag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DefaultWearerInvPrice extends PersistentObject implements IPOChild, IPOPrice {

    /**
     * Every new instance starts with 'X' before any setter runs; the class gives the flag no
     * meaning and accepts any char.
     */
    private char dbFlag = 'X';
    private double price;
    private StandardInventory standardInventory;
    private Date startDate;

    public DefaultWearerInvPrice() {
        this(-1);
    }

    public DefaultWearerInvPrice(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Stored as a double, with no check for negative or zero values.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public StandardInventory getStandardInventory() {
        return standardInventory;
    }

    public void setStandardInventory(StandardInventory standardInventory) {
        this.standardInventory = standardInventory;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
