/*
 * Holds one cost center report line: amount, delivered, minimum and plain quantities for a week
 * and year, the invoice line, and a map of patch totals per client. fillDefaultValues, which both
 * constructors reach, creates a new empty map. addPatchPerClient then adds into that map, so
 * totals build up only after construction.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

public class CostCenterReport extends PersistentObject {
    private double amount;
    private CostCenter costCenter;
    private double deliveredQty;
    private Date dummyDate;
    private InvoiceLine invoiceLine;
    private double minimumQty;
    private double quantity;
    private int week;
    private int year;
    /**
     * Keyed by client ID. No setter exists, so the map changes only through addPatchPerClient or
     * through the live map the getter returns.
     */
    private Map<Long,Double> patchesPerClient;

    public CostCenterReport() {
        this(-1);
    }

    public CostCenterReport(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public void setDummyDate(Date dummyDate) {
        this.dummyDate = dummyDate;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getMinimumQty() {
        return minimumQty;
    }

    public void setMinimumQty(double minimumQty) {
        this.minimumQty = minimumQty;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Returns the map itself, so a caller that changes it changes this report.
     */
    public Map<Long,Double> getPatchesPerClient() {
        return patchesPerClient;
    }

    /**
     * Calling it again replaces the map with a new empty one and drops the totals already
     * gathered.
     */
    public void fillDefaultValues() {
        amount = 0;
        costCenter = null;
        deliveredQty = 0;
        dummyDate = null;
        invoiceLine = null;
        minimumQty = 0;
        quantity = 0;
        week = 0;
        year = 0;
        patchesPerClient = new HashMap<Long,Double>();
    }

    /**
     * Adds the quantity to the client's patch count on this cost center report line.
     */
    public void addPatchPerClient(long clientID, double quantity) {
        // Adds to any total already held for the client: 3.0 and then 2.5 for client 12 leaves
        // 5.5. The first call for a client just stores the quantity.
        patchesPerClient.merge(clientID, quantity, Double::sum);
    }
}
