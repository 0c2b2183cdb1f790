package obvatia.rest.gateway.dtos;

public class WashPriceTypeDTO {

    private Long startDate;
    /**
     * Primitive, so it reads 0 until set, while the other two fields are null until set.
     */
    private int typeOfWash;
    /**
     * A binary Float, so 0.1 is held as about 0.100000001.
     */
    private Float washPrice;

    public Long getStartDate() {

        return startDate;
    } //method closure

    public void setStartDate(final Long startDate) {

        this.startDate = startDate;
    } //method closure

    public int getTypeOfWash() {

        return typeOfWash;
    } //method closure

    public void setTypeOfWash(final int typeOfWash) {

        this.typeOfWash = typeOfWash;
    } //method closure

    public Float getWashPrice() {

        return washPrice;
    } //method closure

    public void setWashPrice(final Float washPrice) {

        this.washPrice = washPrice;
    } //method closure
}//class closure
