package obvatia.rest.gateway.dtos;

public class RentDiscountTypeDTO {

    private float rentDiscount;
    private Long startDate;

    public float getRentDiscount() {

        return rentDiscount;
    } //method closure

    public void setRentDiscount(final float rentDiscount) {

        this.rentDiscount = rentDiscount;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure
}//class closure
