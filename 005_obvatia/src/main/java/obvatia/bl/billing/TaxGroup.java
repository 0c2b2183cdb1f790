/*
 * Tax group record holding a code, description, country, export code, two turnover-group links,
 * and a current tax rate together with an earlier rate and the start date that separates them.
 * Every constructor path applies fillDefaultValues, so a new group starts inactive, with empty
 * strings, null links and zero rates. getActiveTaxRate is the only method with logic: it compares
 * a date with the start date to choose between the two rates.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

import java.sql.Date;

public class TaxGroup extends PersistentObject {
    private boolean active;
    private String code;
    private Country country;
    private String description;
    private String exportCode;
    private TurnoverGroup notAllocatableTurnoverGroup;
    private double oldTaxRate;
    private Date startDateTaxRate;
    private double taxRate;
    private TurnoverGroup turnoverGroup;

    public TaxGroup() {
        this(-1);
    }

    public TaxGroup(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExportCode() {
        return exportCode;
    }

    public void setExportCode(String exportCode) {
        this.exportCode = exportCode;
    }

    public TurnoverGroup getNotAllocatableTurnoverGroup() {
        return notAllocatableTurnoverGroup;
    }

    public void setNotAllocatableTurnoverGroup(TurnoverGroup notAllocatableTurnoverGroup) {
        this.notAllocatableTurnoverGroup = notAllocatableTurnoverGroup;
    }

    public double getOldTaxRate() {
        return oldTaxRate;
    }

    public void setOldTaxRate(double oldTaxRate) {
        this.oldTaxRate = oldTaxRate;
    }

    public Date getStartDateTaxRate() {
        return startDateTaxRate;
    }

    public void setStartDateTaxRate(Date startDateTaxRate) {
        this.startDateTaxRate = startDateTaxRate;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /**
     * Resets every field of this class, so calling it after setters have run discards their
     * values. The rates go to 0 and the start date to null, which makes getActiveTaxRate return
     * taxRate.
     */
    public void fillDefaultValues() {
        active = false;
        code = "";
        country = null;
        description = "";
        exportCode = "";
        notAllocatableTurnoverGroup = null;
        oldTaxRate = 0;
        startDateTaxRate = null;
        taxRate = 0;
        turnoverGroup = null;
    }

    /**
     * Runs this(id) first so the defaults are in place, then overwrites code, description and
     * country. The group stays inactive with zero rates until its setters are called.
     */
    public TaxGroup(long id, String code, String description, Country country) {
        this(id);
        this.code = code;
        this.description = description;
        this.country = country;
    }

    /**
     * The tax rate valid on the given date: the current rate from its start date on, the old rate
     * before it.
     */
    public double getActiveTaxRate(Date date) {
        // before is strict and compares millisecond values. With taxRate 21 and oldTaxRate 19, a
        // date one day before the start gives 19, while the start date itself gives 21. A null
        // start date or a null date also gives taxRate.
        if (startDateTaxRate != null && date != null && date.before(startDateTaxRate)) {
            return oldTaxRate;
        }
        return taxRate;
    }
}
