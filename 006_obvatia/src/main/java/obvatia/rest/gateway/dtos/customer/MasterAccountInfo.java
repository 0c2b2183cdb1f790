/*
 * Holds how a customer is tied to a master account: an association type, three master account
 * identifiers and two flags. All are plain fields with unchecked getters and setters.
 */
package obvatia.rest.gateway.dtos.customer;

public class MasterAccountInfo {

    /**
     * An int code without a range check; 0 is the default.
     */
    private int associationType;
    /**
     * Flags start false. The capitals in the names are kept, so the getters are
     * isInheritMAPriceList and isRestrictOnMAProduct.
     */
    private boolean inheritMAPriceList;
    /**
     * masterAccount (int), masterAccountID (long) and masterAccountNumber (long) are three
     * separate fields; setting one never fills or checks the others.
     */
    private int masterAccount;
    private long masterAccountID;
    private long masterAccountNumber;
    private boolean restrictOnMAProduct;

    public int getAssociationType() {

        return associationType;
    } //method closure

    public void setAssociationType(final int associationType) {

        this.associationType = associationType;
    } //method closure

    public boolean isInheritMAPriceList() {

        return inheritMAPriceList;
    } //method closure

    public void setInheritMAPriceList(final boolean inheritMAPriceList) {

        this.inheritMAPriceList = inheritMAPriceList;
    } //method closure

    public int getMasterAccount() {

        return masterAccount;
    } //method closure

    public void setMasterAccount(final int masterAccount) {

        this.masterAccount = masterAccount;
    } //method closure

    public long getMasterAccountID() {

        return masterAccountID;
    } //method closure

    public void setMasterAccountID(final long masterAccountID) {

        this.masterAccountID = masterAccountID;
    } //method closure

    public long getMasterAccountNumber() {

        return masterAccountNumber;
    } //method closure

    public void setMasterAccountNumber(final long masterAccountNumber) {

        this.masterAccountNumber = masterAccountNumber;
    } //method closure

    public boolean isRestrictOnMAProduct() {

        return restrictOnMAProduct;
    } //method closure

    public void setRestrictOnMAProduct(final boolean restrictOnMAProduct) {

        this.restrictOnMAProduct = restrictOnMAProduct;
    } //method closure
}//class closure
