/*
 * Holds a bank's internal id code and an account number as two Strings. Both start as empty
 * strings after construction and keep that value until a setter changes them.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class BankInstitution extends PersistentObject {
    private String internalIdCode;
    private String laundryBankAccount;

    public BankInstitution() {
        this(-1);
    }

    public BankInstitution(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getInternalIdCode() {
        return internalIdCode;
    }

    public void setInternalIdCode(String internalIdCode) {
        this.internalIdCode = internalIdCode;
    }

    public String getLaundryBankAccount() {
        return laundryBankAccount;
    }

    public void setLaundryBankAccount(String laundryBankAccount) {
        this.laundryBankAccount = laundryBankAccount;
    }

    /**
     * Public, so a caller can also reset an existing object to the two empty strings.
     */
    public void fillDefaultValues() {
        internalIdCode = "";
        laundryBankAccount = "";
    }
}
