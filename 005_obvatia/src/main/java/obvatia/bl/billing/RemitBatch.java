/*
 * Holds a remittance batch as a persistent record: its number and date, business unit, route,
 * status and payment type, plus a total amount and a computed amount stored side by side. The
 * three constructors chain down to the two-argument one, which can skip the default reset.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class RemitBatch extends PersistentObject {
    private Date batchDate;
    private long batchNumber;
    private BusinessUnit businessUnit;
    /**
     * Nothing here derives the computed amount from the total or checks that they agree; a batch
     * with a total of 100.00 and a computed amount of 99.50 is stored as is.
     */
    private double computedAmount;
    private int paymentType;
    private Route route;
    private Status status;
    private double totalAmount;

    public RemitBatch() {
        this(-1);
    }

    public RemitBatch(long id) {
        this(id, true);
    }

    /**
     * With useFillDefault false the reset is skipped. Every value fillDefaultValues writes equals
     * the Java field default, so for this class's own fields a new batch ends up the same either
     * way.
     */
    public RemitBatch(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public double getComputedAmount() {
        return computedAmount;
    }

    public void setComputedAmount(double computedAmount) {
        this.computedAmount = computedAmount;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void fillDefaultValues() {
        batchDate = null;
        batchNumber = 0;
        businessUnit = null;
        computedAmount = 0;
        paymentType = 0;
        route = null;
        status = null;
        totalAmount = 0;
    }
}
