/*
 * Turnover group record with a code, a legacy code, an active switch, a tax group link, a list of
 * ledger account rows and a one-character database flag. Construction runs fillDefaultValues,
 * which first lets the superclass reset its own fields and then sets this class's defaults.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.List;

public class TurnoverGroup extends PersistentObjectDesc implements IPOChild {
    private boolean active;
    private String code;
    private List<LedgerAcctsPerTurnovergroup> ledgerAccounts;
    private String legacyCode;
    private TaxGroup taxGroup;
    private char dbFlag;

    public TurnoverGroup() {
        this(-1);
    }

    public TurnoverGroup(long id) {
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

    public List<LedgerAcctsPerTurnovergroup> getLedgerAccounts() {
        return ledgerAccounts;
    }

    public void setLedgerAccounts(List<LedgerAcctsPerTurnovergroup> ledgerAccounts) {
        this.ledgerAccounts = ledgerAccounts;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        active = false;
        code = "";
        ledgerAccounts = null;
        legacyCode = "";
        taxGroup = null;
        // A new or reset group carries the flag 'I'. The ledger account list stays null rather
        // than empty, so readers must check for null before iterating.
        dbFlag = 'I';
    }
}
