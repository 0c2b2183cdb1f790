/*
 * Describes one contract of a customer through plain accessors: a code, the customer and account
 * manager numbers, a continue-service flag and three dates. The numbers and the flag are
 * primitives, so they read 0 or false when never set. The dates are java.sql.Date objects and stay
 * null until set.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class ContractsPerCustomerDTO {

    private String code;
    /**
     * Primitive long, so an unset number and an explicit 0 look the same here.
     */
    private long customerNumber;
    private long accountManagerNumber;
    private boolean continueService;
    /**
     * Uses java.sql.Date, not a long as some other DTOs here do. The getter returns the stored
     * object itself, not a copy.
     */
    private Date dateActive;
    private Date dateInactive;
    private Date nextAnniversaryDate;

    public String getCode() {

        return code;
    } //method closure

    public void setCode(final String code) {

        this.code = code;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public long getAccountManagerNumber() {

        return accountManagerNumber;
    } //method closure

    public void setAccountManagerNumber(final long accountManagerNumber) {

        this.accountManagerNumber = accountManagerNumber;
    } //method closure

    public boolean isContinueService() {

        return continueService;
    } //method closure

    public void setContinueService(final boolean continueService) {

        this.continueService = continueService;
    } //method closure

    public Date getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Date dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Date getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Date dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Date getNextAnniversaryDate() {

        return nextAnniversaryDate;
    } //method closure

    public void setNextAnniversaryDate(final Date nextAnniversaryDate) {

        this.nextAnniversaryDate = nextAnniversaryDate;
    } //method closure
}//class closure
