/*
 * Records one change to a wearer inventory's levels: changes per week, circulating inventory and
 * maximum inventory each sit beside a prev* counterpart, with a movement date, a billing type, a
 * temporary rent stop value and the creating user and time. Like WearerInventoryModification it
 * implements IPOChild and carries a dbFlag that starts as 'X'. Every member only stores and
 * returns a value, so keeping each prev* field in step with its current field is left to the
 * caller.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

public class WearerInventoryMovement extends PersistentObject implements IPOChild {
    /**
     * Declared ahead of the data fields, with the same 'X' start value as in
     * WearerInventoryModification; only setDbFlag changes it.
     */
    private char dbFlag = 'X';

    private int billingType;
    private int changesPerWeek;
    private int circInventory;
    private long creationSystemUserID;
    /**
     * A Timestamp, while movementDate is a Date; the two are set separately and nothing here makes
     * them agree.
     */
    private Timestamp creationTimestamp;
    private int maxInventory;
    private Date movementDate;
    /**
     * Current and prev* values are stored side by side but never compared; a difference such as
     * changesPerWeek 3 against prevChangesPerWeek 2, giving 1, must be worked out by the caller.
     */
    private int prevChangesPerWeek;
    private int prevCircInventory;
    private int prevMaxInventory;
    /**
     * A short, unlike the int level fields; it starts at 0 until set.
     */
    private short temporaryRentStop;
    private long wearerInventoryID;

    public WearerInventoryMovement() {
        this(-1);
    }

    public WearerInventoryMovement(long id) {
        super(id);
    }

    public int getBillingType() {
        return billingType;
    }

    public void setBillingType(int billingType) {
        this.billingType = billingType;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public int getCircInventory() {
        return circInventory;
    }

    public void setCircInventory(int circInventory) {
        this.circInventory = circInventory;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }

    public Date getMovementDate() {
        return movementDate;
    }

    public void setMovementDate(Date movementDate) {
        this.movementDate = movementDate;
    }

    public int getPrevChangesPerWeek() {
        return prevChangesPerWeek;
    }

    public void setPrevChangesPerWeek(int prevChangesPerWeek) {
        this.prevChangesPerWeek = prevChangesPerWeek;
    }

    public int getPrevCircInventory() {
        return prevCircInventory;
    }

    public void setPrevCircInventory(int prevCircInventory) {
        this.prevCircInventory = prevCircInventory;
    }

    public int getPrevMaxInventory() {
        return prevMaxInventory;
    }

    public void setPrevMaxInventory(int prevMaxInventory) {
        this.prevMaxInventory = prevMaxInventory;
    }

    public short getTemporaryRentStop() {
        return temporaryRentStop;
    }

    public void setTemporaryRentStop(short temporaryRentStop) {
        this.temporaryRentStop = temporaryRentStop;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
