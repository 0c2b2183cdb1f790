/*
 * Describes one AR transaction type: a code, a description and a factory description, a predefined
 * flag, a type number and a debit-or-credit marker. Construction runs fillDefaultValues, which
 * lets PersistentObjectDesc fill its own defaults first and then clears these fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class ARTransactionType extends PersistentObjectDesc {
    private String code;
    private String description;
    private String factoryDescription;
    private boolean predefined;
    private int typeNumber;
    /** D (debit) or C (credit), as the types are looked up with their type number. */
    private String debitCredit;

    public ARTransactionType() {
        this(-1);
    }

    public ARTransactionType(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(int typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    /**
     * debitCredit is not reset here, so a new type has it null until setDebitCredit is called, and
     * a later reset leaves an earlier value in place.
     */
    public void fillDefaultValues() {
        // Runs the parent's reset first, so one call on this class resets both levels.
        super.fillDefaultValues();
        code = "";
        description = "";
        factoryDescription = "";
        predefined = false;
        typeNumber = 0;
    }
}
