/*
 * Carries a customer's locker settings as three int values and one boolean flag, each stored and
 * returned by its own getter and setter without checks.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerLockerManagementInfo {

    /**
     * The charge values are plain ints with no range check; 0 is both the default and a value a
     * caller can set.
     */
    private int chargeRent;
    private int chargeService;
    private int fixedNumberBank;
    /**
     * Starts false; its getter is isUseLockerObligated.
     */
    private boolean useLockerObligated;

    public int getChargeRent() {

        return chargeRent;
    } //method closure

    public void setChargeRent(final int chargeRent) {

        this.chargeRent = chargeRent;
    } //method closure

    public int getChargeService() {

        return chargeService;
    } //method closure

    public void setChargeService(final int chargeService) {

        this.chargeService = chargeService;
    } //method closure

    public int getFixedNumberBank() {

        return fixedNumberBank;
    } //method closure

    public void setFixedNumberBank(final int fixedNumberBank) {

        this.fixedNumberBank = fixedNumberBank;
    } //method closure

    public boolean isUseLockerObligated() {

        return useLockerObligated;
    } //method closure

    public void setUseLockerObligated(final boolean useLockerObligated) {

        this.useLockerObligated = useLockerObligated;
    } //method closure
}//class closure
