/*
 * Pairs a Float rent discount with a Long start date, both boxed so either may be null; the date's
 * unit is fixed by the code using it.
 */
package obvatia.rest.gateway.dtos;

public class RentDiscountTypeDTO {

    private Float rentDiscount;
    private Long startDate;

    public Float getRentDiscount() {

        return rentDiscount;
    } //method closure

    public void setRentDiscount(final Float rentDiscount) {

        this.rentDiscount = rentDiscount;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure
}//class closure
