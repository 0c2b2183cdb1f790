/*
 * Holds one commission record tied to an employee, an invoice product line, an AR transaction and
 * a turnover group, with its amount, over-amount and percentage. Both constructors end in
 * fillDefaultValues, so a new instance starts with zero numbers and null links. Nothing here
 * derives the amount from the percentage, so each value must be set on its own.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

public class CommissionDetail extends PersistentObject {
    private double amount;
    private ARTransaction artransaction;
    /**
     * Stored as a byte, so only codes from -128 to 127 fit; an int value passed in must be cast,
     * and a larger one wraps around.
     */
    private byte commissionRole;
    private Employee employee;
    private InvoiceLineProduct invoiceLine;
    private double overAmount;
    private double percentage;
    private TurnoverGroup turnoverGroup;

    public CommissionDetail() {
        this(-1);
    }

    public CommissionDetail(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public byte getCommissionRole() {
        return commissionRole;
    }

    public void setCommissionRole(byte commissionRole) {
        this.commissionRole = commissionRole;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public InvoiceLineProduct getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /**
     * Public, so calling it on a filled record also clears every link and amount, not just unset
     * ones.
     */
    public void fillDefaultValues() {
        amount = 0;
        artransaction = null;
        commissionRole = 0;
        employee = null;
        invoiceLine = null;
        overAmount = 0;
        percentage = 0;
        turnoverGroup = null;
    }
}
