/*
 * Extends the stockroom record with figures tied to serving a business unit: seven per-day logical
 * day counts, a purchase-order delivery term, service days, a priority, an emblem flag and the
 * business unit's id. Because it is a StockRoom it also carries every inherited setting, and both
 * the inherited managedByBU object and businessUnitID, a bare long, exist side by side and are set
 * independently.
 */
package obvatia.bl.garment;

public class StockRoomServicingBU extends StockRoom {

    /**
     * Seven separate fields, one per day index 1 to 7, each read and written only through its own
     * getter and setter; there is no indexed access, so code that loops over days must call each
     * method by name.
     */
    private int logicalDaysDay1;
    private int logicalDaysDay2;
    private int logicalDaysDay3;
    private int logicalDaysDay4;
    private int logicalDaysDay5;
    private int logicalDaysDay6;
    private int logicalDaysDay7;
    private int poDeliveryTerm;
    private int serviceDays;
    /**
     * A raw id rather than a BusinessUnit object; 0 until set.
     */
    private long businessUnitID;
    private int priority;
    private boolean forEmblems;

    public StockRoomServicingBU() {
        this(-1);
    }

    /**
     * There is no code-and-name constructor here, so code and name must be set through the
     * inherited setters after building.
     */
    public StockRoomServicingBU(long id) {
        super(id);
    }

    public int getLogicalDaysDay1() {
        return logicalDaysDay1;
    }

    public void setLogicalDaysDay1(int logicalDaysDay1) {
        this.logicalDaysDay1 = logicalDaysDay1;
    }

    public int getLogicalDaysDay2() {
        return logicalDaysDay2;
    }

    public void setLogicalDaysDay2(int logicalDaysDay2) {
        this.logicalDaysDay2 = logicalDaysDay2;
    }

    public int getLogicalDaysDay3() {
        return logicalDaysDay3;
    }

    public void setLogicalDaysDay3(int logicalDaysDay3) {
        this.logicalDaysDay3 = logicalDaysDay3;
    }

    public int getLogicalDaysDay4() {
        return logicalDaysDay4;
    }

    public void setLogicalDaysDay4(int logicalDaysDay4) {
        this.logicalDaysDay4 = logicalDaysDay4;
    }

    public int getLogicalDaysDay5() {
        return logicalDaysDay5;
    }

    public void setLogicalDaysDay5(int logicalDaysDay5) {
        this.logicalDaysDay5 = logicalDaysDay5;
    }

    public int getLogicalDaysDay6() {
        return logicalDaysDay6;
    }

    public void setLogicalDaysDay6(int logicalDaysDay6) {
        this.logicalDaysDay6 = logicalDaysDay6;
    }

    public int getLogicalDaysDay7() {
        return logicalDaysDay7;
    }

    public void setLogicalDaysDay7(int logicalDaysDay7) {
        this.logicalDaysDay7 = logicalDaysDay7;
    }

    public int getPoDeliveryTerm() {
        return poDeliveryTerm;
    }

    public void setPoDeliveryTerm(int poDeliveryTerm) {
        this.poDeliveryTerm = poDeliveryTerm;
    }

    public int getServiceDays() {
        return serviceDays;
    }

    public void setServiceDays(int serviceDays) {
        this.serviceDays = serviceDays;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isForEmblems() {
        return forEmblems;
    }

    public void setForEmblems(boolean forEmblems) {
        this.forEmblems = forEmblems;
    }
}
