/*
 * Carries one rent price with its start date, changes per week, invoice frequency and rent type,
 * stored as given without checks.
 */
package obvatia.rest.gateway.dtos;

public class RentPriceTypeDTO {

    /**
     * Boxed fields may be null, while typeOfRent is a primitive int that reads as 0 when never
     * set.
     */
    private Integer changesPerWeek;
    private Integer invoiceFrequencyNumber;
    /**
     * The price is a Float, so it keeps about 7 significant digits; 1234.5678 would be held as
     * close to 1234.568.
     */
    private Float rentPrice;
    private Long startDate;
    private int typeOfRent;

    public Integer getChangesPerWeek() {

        return changesPerWeek;
    } //method closure

    public void setChangesPerWeek(final Integer changesPerWeek) {

        this.changesPerWeek = changesPerWeek;
    } //method closure

    public Integer getInvoiceFrequencyNumber() {

        return invoiceFrequencyNumber;
    } //method closure

    public void setInvoiceFrequencyNumber(final Integer invoiceFrequencyNumber) {

        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    } //method closure

    public Float getRentPrice() {

        return rentPrice;
    } //method closure

    public void setRentPrice(final Float rentPrice) {

        this.rentPrice = rentPrice;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure

    public int getTypeOfRent() {

        return typeOfRent;
    } //method closure

    public void setTypeOfRent(final int typeOfRent) {

        this.typeOfRent = typeOfRent;
    } //method closure
}//class closure
