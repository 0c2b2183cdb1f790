/*
 * One amount of an ARTransaction booked against a LedgerAccount within a BusinessUnit, kept as a
 * child record through IPOChild and its char dbFlag. Both constructors call fillDefaultValues
 * after super(id). Each new instance therefore starts with amount 0, no links and dbFlag 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class ARTransLedgerAccounts extends PersistentObject implements IPOChild {
    private double amount;
    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private LedgerAccount ledgerAccount;
    private char dbFlag;

    public ARTransLedgerAccounts() {
        this(-1);
    }

    public ARTransLedgerAccounts(long id) {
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

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public LedgerAccount getLedgerAccount() {
        return ledgerAccount;
    }

    public void setLedgerAccount(LedgerAccount ledgerAccount) {
        this.ledgerAccount = ledgerAccount;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Also callable later to reset a loaded record: it clears the amount and all three links and
     * sets dbFlag back to 'I'. It leaves the id held by PersistentObject alone.
     */
    public void fillDefaultValues() {
        amount = 0;
        artransaction = null;
        businessUnit = null;
        ledgerAccount = null;
        dbFlag = 'I';
    }
}
