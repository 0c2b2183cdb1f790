package obvatia.rest.gateway.dtos;

public class SalesPriceTypeDTO {

    /**
     * A binary Float, so a price like 0.1 is held as about 0.100000001 and sums can drift.
     */
    private Float salesPrice;
    private Long startDate;

    public Float getSalesPrice() {

        return salesPrice;
    } //method closure

    public void setSalesPrice(final Float salesPrice) {

        this.salesPrice = salesPrice;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure
}//class closure
