/*
 * Sums the amounts collected for one route control: the amounts are set one by one, then
 * computeTotals derives totalAmount from two of them.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOCashInSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed by the constructor; there is no setter.
     */
    private long routeControlID;
    private double amountCOD;
    private double amountCharge;
    private double amountTotalSettled;
    private double totalAmount;

    public long getRouteControlID() {
        return routeControlID;
    }

    public double getAmountCOD() {
        return amountCOD;
    }

    public void setAmountCOD(double amountCOD) {
        this.amountCOD = amountCOD;
    }

    public double getAmountCharge() {
        return amountCharge;
    }

    public void setAmountCharge(double amountCharge) {
        this.amountCharge = amountCharge;
    }

    public double getAmountTotalSettled() {
        return amountTotalSettled;
    }

    public void setAmountTotalSettled(double amountTotalSettled) {
        this.amountTotalSettled = amountTotalSettled;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public DTOCashInSummary(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    /**
     * The total cashed in on the route: the cash-on-delivery and the charge amounts together.
     */
    public void computeTotals() {
        // totalAmount has no setter and is written only here, so it reads 0 until this runs and
        // goes stale if setAmountCOD or setAmountCharge is called afterwards. amountTotalSettled
        // is not added: COD 120.50 and charge 30.00 give 150.50 whatever was settled.
        totalAmount = amountCOD + amountCharge;
    }
}
