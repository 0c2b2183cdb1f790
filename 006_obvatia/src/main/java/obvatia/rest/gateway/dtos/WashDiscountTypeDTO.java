/*
 * Holds a wash discount and its start date; both are nullable wrappers, and the Float discount is
 * stored without rounding or a range check.
 */
package obvatia.rest.gateway.dtos;

public class WashDiscountTypeDTO {

    private Long startDate;
    private Float washDiscount;

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure

    public Float getWashDiscount() {

        return washDiscount;
    } //method closure

    public void setWashDiscount(final Float washDiscount) {

        this.washDiscount = washDiscount;
    } //method closure
}//class closure
