/*
 * Holds a customer's identifying data: a numeric customer number, a legacy number kept as text,
 * and three names, each with a plain getter and setter.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerMainInfo {

    /**
     * A primitive long, so it reads 0 until set. The legacy number next to it is a separate String
     * and is not derived from this one.
     */
    private long customerNumber;
    private String legacyCustomerNumber;
    private String legalName;
    /**
     * name, legalName and searchName are independent of each other, and none is filled from
     * another.
     */
    private String name;
    private String searchName;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public String getLegacyCustomerNumber() {

        return legacyCustomerNumber;
    } //method closure

    public void setLegacyCustomerNumber(final String legacyCustomerNumber) {

        this.legacyCustomerNumber = legacyCustomerNumber;
    } //method closure

    public String getLegalName() {

        return legalName;
    } //method closure

    public void setLegalName(final String legalName) {

        this.legalName = legalName;
    } //method closure

    public String getName() {

        return name;
    } //method closure

    public void setName(final String name) {

        this.name = name;
    } //method closure

    public String getSearchName() {

        return searchName;
    } //method closure

    public void setSearchName(final String searchName) {

        this.searchName = searchName;
    } //method closure
}//class closure
