/*
 * Carries three doubles, a current quantity, a first pickup quantity and a soil average, all
 * starting at zero.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class SoilReasonability extends PersistentObject {
    private double currentQty;
    private double pickupQty1;
    /**
     * Stored as given; this class does not derive it from currentQty or pickupQty1.
     */
    private double soilAverage;

    public SoilReasonability() {
        this(-1);
    }

    public SoilReasonability(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(double currentQty) {
        this.currentQty = currentQty;
    }

    public double getPickupQty1() {
        return pickupQty1;
    }

    public void setPickupQty1(double pickupQty1) {
        this.pickupQty1 = pickupQty1;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }

    public void fillDefaultValues() {
        currentQty = 0;
        pickupQty1 = 0;
        soilAverage = 0;
    }
}
