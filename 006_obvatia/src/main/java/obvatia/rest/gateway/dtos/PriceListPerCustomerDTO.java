/*
 * Holds one customer's price list assignment as nullable properties. The properties are the
 * customer number, the active and inactive dates as Long numbers, the price list code, the price
 * type and the priority, and they have plain getters and setters with no checks or conversions.
 */
package obvatia.rest.gateway.dtos;

public class PriceListPerCustomerDTO {

    /**
     * All fields are wrapper types, so a property never set reads as null rather than 0.
     */
    private Long customerNumber;
    /**
     * The dates are passed through as numbers exactly as set; nothing here converts or validates
     * them, nor checks that the active date precedes the inactive one.
     */
    private Long dateActive;
    private Long dateInactive;
    private String priceListCode;
    private Integer priceType;
    private Integer priority;

    public Long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final Long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public String getPriceListCode() {

        return priceListCode;
    } //method closure

    public void setPriceListCode(final String priceListCode) {

        this.priceListCode = priceListCode;
    } //method closure

    public Integer getPriceType() {

        return priceType;
    } //method closure

    public void setPriceType(final Integer priceType) {

        this.priceType = priceType;
    } //method closure

    public Integer getPriority() {

        return priority;
    } //method closure

    public void setPriority(final Integer priority) {

        this.priority = priority;
    } //method closure
}//class closure
