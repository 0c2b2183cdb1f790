/*
 * Holds one commission entry of an AR transaction: the employee it goes to, the turnover group, a
 * percentage and an amount, plus three flags for the employee's role as account manager, driver or
 * salesperson. Both constructors end in fillDefaultValues, so a new entry starts with zero
 * numbers, false flags and null references.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;

public class ARTransactionCommission extends PersistentObject {
    /**
     * The three role flags are separate booleans, and nothing here keeps them exclusive, so one
     * entry may have several set or none.
     */
    private boolean accountManager;
    private double amount;
    private ARTransaction artransaction;
    /**
     * Stored beside amount with no link between them; setting the percentage does not recompute
     * the amount, nor the other way round.
     */
    private double commissionPercentage;
    private boolean driver;
    private Employee employee;
    private boolean salesPerson;
    private TurnoverGroup turnoverGroup;

    /**
     * Passes id -1 to the id constructor, so defaults are filled the same way on both paths.
     */
    public ARTransactionCommission() {
        this(-1);
    }

    public ARTransactionCommission(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(boolean accountManager) {
        this.accountManager = accountManager;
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

    public double getCommissionPercentage() {
        return commissionPercentage;
    }

    public void setCommissionPercentage(double commissionPercentage) {
        this.commissionPercentage = commissionPercentage;
    }

    public boolean getDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean getSalesPerson() {
        return salesPerson;
    }

    public void setSalesPerson(boolean salesPerson) {
        this.salesPerson = salesPerson;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /**
     * Public, so a caller can also reset an existing entry to the zero, false and null values it
     * had when built; the id is not touched.
     */
    public void fillDefaultValues() {
        accountManager = false;
        amount = 0;
        artransaction = null;
        commissionPercentage = 0;
        driver = false;
        employee = null;
        salesPerson = false;
        turnoverGroup = null;
    }
}
