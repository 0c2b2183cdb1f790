package obvatia.rest.gateway.dtos;

/**
 * Two primitive ints that read 0 until set. Neither sign nor range is checked.
 */
public class NormStockAmountDTO {

    private int amount;
    private int dayNumber;

    public int getAmount() {

        return amount;
    } //method closure

    public void setAmount(final int amount) {

        this.amount = amount;
    } //method closure

    public int getDayNumber() {

        return dayNumber;
    } //method closure

    public void setDayNumber(final int dayNumber) {

        this.dayNumber = dayNumber;
    } //method closure
}//class closure
