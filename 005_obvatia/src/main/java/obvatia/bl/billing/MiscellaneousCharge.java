/*
 * Holds one miscellaneous charge as a mutable persistent record: a cost center, a business unit, a
 * description, an amount and a charge date. Each value is read and written through plain
 * accessors, with no validation and no derived values.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

public class MiscellaneousCharge extends PersistentObject {
    private CostCenter costCenter;
    private String description;
    private double amount;
    private Date chargeDate;
    private BusinessUnit businessUnit;

    public MiscellaneousCharge() {
        this(-1);
    }

    public MiscellaneousCharge(long id) {
        super(id);
        fillDefaultValues();
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    /**
     * Clears only the cost center. The description, amount, charge date and business unit keep
     * whatever they hold, which on a freshly built charge are the Java defaults null and 0.0.
     */
    public void fillDefaultValues() {
        costCenter = null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getChargeDate() {
        return chargeDate;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }
}
