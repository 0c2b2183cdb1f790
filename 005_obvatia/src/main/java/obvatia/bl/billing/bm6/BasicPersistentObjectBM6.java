/*
 * Base record for billing method 6 factors: three optional Double values, each paired with a
 * boolean change flag. The setter of a value does not touch its flag, so each flag keeps its value
 * until it is set on its own. Construction applies fillDefaultValues, leaving every value null and
 * every flag false.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

public class BasicPersistentObjectBM6 extends PersistentObject {
    /**
     * A boxed Double, so null stays distinct from 0.0. Unboxing a null value into a double throws
     * NullPointerException, so readers must check for null first.
     */
    private Double inventoryMaintPerc;
    private boolean changedInventoryMaintPerc;
    private Double oneOffPriceMultiplier;
    private boolean changedOneOffPriceMultiplier;
    private Double dummyBillingMultiplier;
    private boolean dummyChangedBillingMultiplier;

    public BasicPersistentObjectBM6() {
        this(-1);
    }

    public BasicPersistentObjectBM6(long id) {
        super(id);
        fillDefaultValues();
    }

    public Double getInventoryMaintPerc() {
        return inventoryMaintPerc;
    }

    public void setInventoryMaintPerc(Double inventoryMaintPerc) {
        this.inventoryMaintPerc = inventoryMaintPerc;
    }

    public boolean getChangedInventoryMaintPerc() {
        return changedInventoryMaintPerc;
    }

    public void setChangedInventoryMaintPerc(boolean changedInventoryMaintPerc) {
        this.changedInventoryMaintPerc = changedInventoryMaintPerc;
    }

    public Double getOneOffPriceMultiplier() {
        return oneOffPriceMultiplier;
    }

    public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
        this.oneOffPriceMultiplier = oneOffPriceMultiplier;
    }

    public boolean getChangedOneOffPriceMultiplier() {
        return changedOneOffPriceMultiplier;
    }

    public void setChangedOneOffPriceMultiplier(boolean changedOneOffPriceMultiplier) {
        this.changedOneOffPriceMultiplier = changedOneOffPriceMultiplier;
    }

    public Double getDummyBillingMultiplier() {
        return dummyBillingMultiplier;
    }

    public void setDummyBillingMultiplier(Double dummyBillingMultiplier) {
        this.dummyBillingMultiplier = dummyBillingMultiplier;
    }

    public boolean getDummyChangedBillingMultiplier() {
        return dummyChangedBillingMultiplier;
    }

    public void setDummyChangedBillingMultiplier(boolean dummyChangedBillingMultiplier) {
        this.dummyChangedBillingMultiplier = dummyChangedBillingMultiplier;
    }

    /**
     * In subclasses that override this method, the constructor's call runs the override, because
     * Java dispatches it dynamically even during construction.
     */
    public void fillDefaultValues() {
        inventoryMaintPerc = null;
        changedInventoryMaintPerc = false;
        oneOffPriceMultiplier = null;
        changedOneOffPriceMultiplier = false;
        dummyBillingMultiplier = null;
        dummyChangedBillingMultiplier = false;
    }
}
