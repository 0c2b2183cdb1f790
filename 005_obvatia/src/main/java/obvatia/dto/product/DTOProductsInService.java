/*
 * Holds one row of products-in-service data: a delivery scheme frequency text, a stop code
 * description, and a weekly revenue with its type, on top of the id kept by PersistentObject. It
 * only stores what callers set and derives nothing.
 */
package obvatia.dto.product;

import obvatia.bl.PersistentObject;

public class DTOProductsInService extends PersistentObject {

    private String deliverySchemeFrequency;
    private String stopCodeDesc;
    /**
     * Weekly revenue is a double with no rounding or range check applied here.
     */
    private double weeklyRevenue;
    /**
     * The revenue type is kept both as an int and as its text; the two are set separately, so
     * callers must keep them in step.
     */
    private int weeklyRevenueType;
    private String weeklyRevenueTypeDesc;

    /**
     * Delegates with -1 so both constructors go through the same base constructor.
     */
    public DTOProductsInService() {
        this(-1);
    }

    public DTOProductsInService(long id) {
        super(id);
    }

    public String getDeliverySchemeFrequency() {
        return deliverySchemeFrequency;
    }

    public void setDeliverySchemeFrequency(String deliverySchemeFrequency) {
        this.deliverySchemeFrequency = deliverySchemeFrequency;
    }

    public String getStopCodeDesc() {
        return stopCodeDesc;
    }

    public void setStopCodeDesc(String stopCodeDesc) {
        this.stopCodeDesc = stopCodeDesc;
    }

    public double getWeeklyRevenue() {
        return weeklyRevenue;
    }

    public void setWeeklyRevenue(double weeklyRevenue) {
        this.weeklyRevenue = weeklyRevenue;
    }

    public int getWeeklyRevenueType() {
        return weeklyRevenueType;
    }

    public void setWeeklyRevenueType(int weeklyRevenueType) {
        this.weeklyRevenueType = weeklyRevenueType;
    }

    public String getWeeklyRevenueTypeDesc() {
        return weeklyRevenueTypeDesc;
    }

    public void setWeeklyRevenueTypeDesc(String weeklyRevenueTypeDesc) {
        this.weeklyRevenueTypeDesc = weeklyRevenueTypeDesc;
    }
}
