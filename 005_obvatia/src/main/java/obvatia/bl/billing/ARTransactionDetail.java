/*
 * Holds one detail line of an AR transaction: an amount assigned to a business unit and a turnover
 * group, the same line's amount in plant currency, and a one-character dbFlag. Construction runs
 * fillDefaultValues, which zeroes both amounts, clears the references and sets dbFlag to 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class ARTransactionDetail extends PersistentObject implements IPOChild {
    private double amount;
    /**
     * Kept apart from amount and never derived from it here; a caller that changes one must set
     * the other itself.
     */
    private double amountInPlantCurrency;
    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private TurnoverGroup turnoverGroup;
    private char dbFlag;

    public ARTransactionDetail() {
        this(-1);
    }

    public ARTransactionDetail(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountInPlantCurrency() {
        return amountInPlantCurrency;
    }

    public void setAmountInPlantCurrency(double amountInPlantCurrency) {
        this.amountInPlantCurrency = amountInPlantCurrency;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        amount = 0;
        amountInPlantCurrency = 0;
        artransaction = null;
        businessUnit = null;
        turnoverGroup = null;
        // 'I' is also the flag AbstractLastPriceUsed gives a record it creates for insertion, so a
        // fresh detail starts marked the same way.
        dbFlag = 'I';
    }
}
