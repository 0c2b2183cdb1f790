package obvatia.rest.gateway.dtos;

public class ReplacementPriceTypeDTO {

    private float replacementPrice;
    private Long startDate;

    public float getReplacementPrice() {

        return replacementPrice;
    } //method closure

    public void setReplacementPrice(final float replacementPrice) {

        this.replacementPrice = replacementPrice;
    } //method closure

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure
}//class closure
