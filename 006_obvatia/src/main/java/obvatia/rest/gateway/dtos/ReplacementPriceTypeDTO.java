/*
 * Same shape as the rent discount and sales price beans: a boxed Float replacement price and a
 * boxed Long start date, each null until set and stored unchanged.
 */
package obvatia.rest.gateway.dtos;

public class ReplacementPriceTypeDTO {

    private Float replacementPrice;
    private Long startDate;

    public Float getReplacementPrice() {

        return replacementPrice;
    } //method closure

    public void setReplacementPrice(final Float replacementPrice) {

        this.replacementPrice = replacementPrice;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure
}//class closure
