package obvatia.rest.gateway.dtos;

public class WashDiscountTypeDTO {

    private Long startDate;
    private float washDiscount;

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure

    public float getWashDiscount() {

        return washDiscount;
    } //method closure

    public void setWashDiscount(final float washDiscount) {

        this.washDiscount = washDiscount;
    } //method closure
}//class closure
