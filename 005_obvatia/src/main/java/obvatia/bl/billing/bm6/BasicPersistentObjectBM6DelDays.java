/*
 * Base record for per-delivery-days factors: a circulating inventory multiplier and a load percent
 * per day, both optional Doubles each paired with a change flag, plus a deliveries-per-week count.
 * Construction applies fillDefaultValues, which sets the values to null, the flags to false and
 * the count to 0.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

public class BasicPersistentObjectBM6DelDays extends PersistentObject {
    private Double circInventoryMultiplier;
    private boolean changedCircInvMultiplier;
    private Double loadPercentPerDay;
    private boolean changedLoadPercPerDay;
    /**
     * A plain int with no range check; the setter accepts negatives or values above 7 alike.
     */
    private int deliveriesPerWeek;

    public BasicPersistentObjectBM6DelDays() {
        this(-1);
    }

    public BasicPersistentObjectBM6DelDays(long id) {
        super(id);
        // When a subclass such as ContractProductBM6DelDays is built, this call runs its override
        // before the subclass constructor body runs.
        fillDefaultValues();
    }

    public Double getCircInventoryMultiplier() {
        return circInventoryMultiplier;
    }

    public void setCircInventoryMultiplier(Double circInventoryMultiplier) {
        this.circInventoryMultiplier = circInventoryMultiplier;
    }

    public boolean getChangedCircInvMultiplier() {
        return changedCircInvMultiplier;
    }

    public void setChangedCircInvMultiplier(boolean changedCircInvMultiplier) {
        this.changedCircInvMultiplier = changedCircInvMultiplier;
    }

    public Double getLoadPercentPerDay() {
        return loadPercentPerDay;
    }

    public void setLoadPercentPerDay(Double loadPercentPerDay) {
        this.loadPercentPerDay = loadPercentPerDay;
    }

    public boolean getChangedLoadPercPerDay() {
        return changedLoadPercPerDay;
    }

    public void setChangedLoadPercPerDay(boolean changedLoadPercPerDay) {
        this.changedLoadPercPerDay = changedLoadPercPerDay;
    }

    public int getDeliveriesPerWeek() {
        return deliveriesPerWeek;
    }

    public void setDeliveriesPerWeek(int deliveriesPerWeek) {
        this.deliveriesPerWeek = deliveriesPerWeek;
    }

    public void fillDefaultValues() {
        circInventoryMultiplier = null;
        changedCircInvMultiplier = false;
        loadPercentPerDay = null;
        changedLoadPercPerDay = false;
        deliveriesPerWeek = 0;
    }
}
