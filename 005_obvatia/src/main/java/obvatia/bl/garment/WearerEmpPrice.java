/*
 * Price of a wearer employment that applies from a start date. It implements IPOChild and IPOPrice
 * so it can be handled alongside other child and price objects, and its fields are stored as set
 * without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

public class WearerEmpPrice extends PersistentObject implements IPOChild, IPOPrice {

    /**
     * Starts as 'X' and changes only through setDbFlag; this class reads no meaning into it.
     */
    private char dbFlag = 'X';
    private double price;
    private Date startDate;
    private WearerEmployment wearerEmployment;

    /**
     * Uses -1 as the id.
     */
    public WearerEmpPrice() {
        this(-1);
    }

    public WearerEmpPrice(long id) {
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

    public void setPrice(double price) {
        this.price = price;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
